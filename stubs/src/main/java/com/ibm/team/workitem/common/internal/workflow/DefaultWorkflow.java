// Stand-in for the host platform's DefaultWorkflow: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.workflow;

import com.ibm.team.process.common.IProjectAreaHandle;

public abstract class DefaultWorkflow {

	public static IWorkflowState getWorkflow(WorkflowManager arg0, IProjectAreaHandle arg1, String arg2) throws WorkflowException {
		return null;
	}
}
