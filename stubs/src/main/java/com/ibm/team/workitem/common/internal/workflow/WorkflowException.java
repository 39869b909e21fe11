// Stand-in for the host platform's WorkflowException: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.workflow;

public abstract class WorkflowException {

	public Object getMessage() {
		return null;
	}
}
