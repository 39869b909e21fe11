// Stand-in for the host platform's IWorkflowState: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.workflow;

public interface IWorkflowState {

	String getStartActionId();

	void doAction(String arg0, String arg1) throws WorkflowException;

	void setStateId(String arg0);

	String getStateId();
}
