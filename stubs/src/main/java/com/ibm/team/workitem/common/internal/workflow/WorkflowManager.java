// Stand-in for the host platform's WorkflowManager: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.workflow;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class WorkflowManager {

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
}
