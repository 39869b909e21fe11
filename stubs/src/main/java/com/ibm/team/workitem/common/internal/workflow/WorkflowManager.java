// Stand-in for the host platform's WorkflowManager: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.workflow;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.model.IWorkItem;

public abstract class WorkflowManager {

	public boolean getBoundWorkflowInfo(IWorkItem arg0, Object arg1) {
		return false;
	}

	public Object getWorkflowId(IWorkItem arg0, Object arg1) {
		return null;
	}

	public IWorkflowDescriptor getWorkflowDescriptor(IProjectAreaHandle arg0, String arg1, boolean arg2, Object arg3) {
		return null;
	}
}
