// Stand-in for the host platform's PropertiesManager: the required and read-only attributes of a work item that the process configures.
package com.ibm.team.workitem.common.internal;

public class PropertiesManager {

	private final com.ibm.team.workitem.common.IAuditableCommon fAuditableCommon;

	public PropertiesManager(com.ibm.team.workitem.common.IAuditableCommon auditableCommon) {
		fAuditableCommon = auditableCommon;
	}

	/** The attributes that must have a value for the work item (after the action), as the process configuration lists them (see WorkItemCommon). */
	public java.util.Collection<String> findRequiredAttributes(com.ibm.team.workitem.common.model.IWorkItem workItem, String actionId, boolean ignoreScriptBased, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return ((WorkItemCommon) fAuditableCommon.getPeer(com.ibm.team.workitem.common.IWorkItemCommon.class)).findRequiredAttributes(workItem, actionId, monitor);
	}

	/** The attributes that may not be changed for the work item (after the action), as the process configuration lists them (see WorkItemCommon). */
	public java.util.Collection<String> findReadOnlyAttributes(com.ibm.team.workitem.common.model.IWorkItem workItem, String actionId, boolean ignoreScriptBased, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return ((WorkItemCommon) fAuditableCommon.getPeer(com.ibm.team.workitem.common.IWorkItemCommon.class)).findReadOnlyAttributes(workItem, actionId, monitor);
	}
}
