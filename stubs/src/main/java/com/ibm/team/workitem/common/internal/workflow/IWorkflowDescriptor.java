// Stand-in for the host platform's IWorkflowDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.workflow;

public interface IWorkflowDescriptor {

	IWorkflowState createWorkflowState() throws WorkflowException;
}
