// Stand-in for the host platform's IProcessDefinition: a stored process definition (its item class is ProcessDefinition): ids, name, description and process data.
package com.ibm.team.process.common;

public interface IProcessDefinition extends IProcessItem, IProcessContainer {

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.ItemProxy.type(com.ibm.team.process.internal.common.ProcessDefinition.class, "ProcessDefinition", "com.ibm.team.process"); //$NON-NLS-1$ //$NON-NLS-2$

	void setContextId(com.ibm.team.repository.common.UUID contextId);

	void setProcessId(String processId);

	void setName(String name);

	IDescription getDescription();

	/** The process data contents by key, e.g. the process specification; changes to the map are saved with the definition. */
	java.util.Map<String, com.ibm.team.repository.common.IContent> getProcessData();
}
