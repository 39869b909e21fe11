// Stand-in for the host platform's WorkItemExpression: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.expression;

public abstract class WorkItemExpression {

	public com.ibm.team.repository.common.IItemHandle getItemHandle() {
		return null;
	}
}
