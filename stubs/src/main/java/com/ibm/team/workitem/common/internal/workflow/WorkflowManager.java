// Stand-in for the host platform's WorkflowManager: finds the workflows of a project area's process configuration (by id, by work item type category, bound to a work item); WorkItemCommon answers them.
package com.ibm.team.workitem.common.internal.workflow;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class WorkflowManager implements com.ibm.team.workitem.common.workflow.IWorkflowManager {

	public IWorkflowInfo getBoundWorkflowInfo(IWorkItem arg0, Object arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		return null;
	}

	public String getWorkflowId(IWorkItem arg0, Object arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		return null;
	}

	public IWorkflowDescriptor getWorkflowDescriptor(IProjectAreaHandle arg0, String arg1, boolean arg2, Object arg3) throws WorkflowException {
		return null;
	}

	public String getWorkflowIdForCategory(IProjectAreaHandle arg0, Object arg1, boolean arg2, IProgressMonitor arg3) {
		return null;
	}

	public IWorkflowInfo getWorkflowInfo(IProjectAreaHandle projectArea, String workflowId, boolean includeArchived, IProgressMonitor monitor) {
		return null;
	}

	/** The state groups of a project area; the stand-in's configuration ties none to an OSLC group. */
	public com.ibm.team.workitem.common.workflow.IStateGroups getStateGroups(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return new com.ibm.team.workitem.common.workflow.IStateGroups() {
			public java.util.List<com.ibm.team.workitem.common.workflow.IStateGroup> getStateGroups(com.ibm.team.workitem.common.workflow.IStateGroup.OSLCGroup group) {
				return java.util.Collections.emptyList();
			}
		};
	}
}
