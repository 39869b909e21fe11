// Stand-in for the host platform's EditableExpression: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

public abstract class EditableExpression {

	/** The term that holds this expression, or null. */
	private EditableTerm fParent;

	public EditableTerm getParent() {
		return fParent;
	}

	void setParent(EditableTerm parent) {
		fParent = parent;
	}

	/** The query expression this editable form stands for; null where it has none. */
	public com.ibm.team.workitem.common.expression.Expression createExpression() {
		return null;
	}
}
