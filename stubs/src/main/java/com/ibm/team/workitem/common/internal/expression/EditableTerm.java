// Stand-in for the host platform's EditableTerm: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.expression.Expression;

public class EditableTerm extends EditableExpression {

	private final com.ibm.team.workitem.common.expression.Term.Operator fOperator;
	private final java.util.List<EditableExpression> fExpressions = new java.util.ArrayList<EditableExpression>();

	public EditableTerm(com.ibm.team.workitem.common.expression.Term.Operator operator) {
		fOperator = operator;
	}

	/** Adds a child expression (an attribute expression, a term or a similarity expression) at the end. */
	public void add(EditableExpression expression) {
		expression.setParent(this);
		fExpressions.add(expression);
	}

	public com.ibm.team.workitem.common.expression.Term.Operator getOperator() {
		return fOperator;
	}

	public java.util.List<EditableExpression> getExpressions() {
		return fExpressions;
	}

	/** The term of the operator over the expressions of the children (those that have one). */
	public Expression createExpression() {
		com.ibm.team.workitem.common.expression.Term term = new com.ibm.team.workitem.common.expression.Term(fOperator);
		for (EditableExpression child : fExpressions) {
			Expression expression = child.createExpression();
			if (expression != null)
				term.add(expression);
		}
		return term;
	}
}
