// Stand-in for the host platform's DefaultWorkflow: a new state of a project area's workflow.
package com.ibm.team.workitem.common.internal.workflow;

import com.ibm.team.process.common.IProjectAreaHandle;

public abstract class DefaultWorkflow {

	/** A new state of the workflow of that id (in its initial state), or null where there is no such workflow. */
	public static IWorkflowState getWorkflow(WorkflowManager arg0, IProjectAreaHandle arg1, String arg2) throws WorkflowException {
		IWorkflowDescriptor descriptor = arg0.getWorkflowDescriptor(arg1, arg2, false, null);
		return descriptor == null ? null : descriptor.createWorkflowState();
	}
}
