// Stand-in for the host platform's ITeamArea: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface ITeamArea extends IProcessArea, ITeamAreaHandle {

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("TeamArea", "com.ibm.team.process"), ITeamAreaHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	IProjectAreaHandle getProjectArea();
}
