// Stand-in for the host platform's EditableTerm: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

public abstract class EditableTerm {

	public Object getOperator() {
		return null;
	}

	public Object getExpressions() {
		return null;
	}
}
