// Stand-in for the host platform's WorkflowItem: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

public abstract class WorkflowItem {

	public Object getWorkflowIdentifier() {
		return null;
	}

	public Object getIdentifier2() {
		return null;
	}
}
