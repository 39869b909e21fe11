// Stand-in for the host platform's IProcessDefinition: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface IProcessDefinition {

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("ProcessDefinition", "com.ibm.team.process"); //$NON-NLS-1$ //$NON-NLS-2$
}
