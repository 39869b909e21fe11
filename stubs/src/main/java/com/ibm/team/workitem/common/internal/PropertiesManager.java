// Stand-in for the host platform's PropertiesManager: the required and read-only attributes of a work item that the process configures.
package com.ibm.team.workitem.common.internal;

public class PropertiesManager {

	public PropertiesManager(com.ibm.team.workitem.common.IAuditableCommon auditableCommon) {
	}

	/** The attributes that must have a value for the work item (after the action); the stand-in process configures none. */
	public java.util.Collection<String> findRequiredAttributes(com.ibm.team.workitem.common.model.IWorkItem workItem, String actionId, boolean ignoreScriptBased, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return new java.util.ArrayList<String>();
	}

	/** The attributes that may not be changed for the work item (after the action); the stand-in process configures none. */
	public java.util.Collection<String> findReadOnlyAttributes(com.ibm.team.workitem.common.model.IWorkItem workItem, String actionId, boolean ignoreScriptBased, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return new java.util.ArrayList<String>();
	}
}
