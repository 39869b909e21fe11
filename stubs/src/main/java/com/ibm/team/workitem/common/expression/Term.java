// Stand-in for the host platform's work item query model: expressions joined by AND or OR.
package com.ibm.team.workitem.common.expression;

import java.util.ArrayList;
import java.util.List;

public class Term extends Expression {

	/** How a term joins its expressions; by number 0 is AND and 1 is OR. */
	public enum Operator {
		AND, OR
	}

	/** The keys of a term in its JSON form. */
	public enum Identifiers {
		attributeExpressions, termExpressions, similarityExpressions, operator
	}

	private final Operator fOperator;
	private final List<Expression> fExpressions = new ArrayList<Expression>();

	/** An empty term joining with Operator.AND or Operator.OR. */
	public Term(Operator operator) {
		fOperator = operator;
	}

	/** An empty term joining with the operator of that number (0 AND, 1 OR). */
	public Term(int operator) {
		this(Operator.values()[operator]);
	}

	public Term(Operator operator, Expression[] expressions) {
		this(operator);
		for (Expression expression : expressions)
			add(expression);
	}

	public Term(int operator, Expression[] expressions) {
		this(Operator.values()[operator], expressions);
	}

	/** Visits the term, then (unless the visitor declines) each of its expressions. */
	@Override
	public void accept(ProgressExpressionVisitor visitor, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		if (visitor.visit(this, monitor))
			for (Expression expression : fExpressions)
				expression.accept(visitor, monitor);
	}

	public void add(Expression expression) {
		fExpressions.add(expression);
	}

	public Operator getOperator() {
		return fOperator;
	}

	/** The joined expressions, in the order added. */
	public List<Expression> getExpressions() {
		return fExpressions;
	}

	/** An empty term joining with AND. */
	public Term() {
		this(Operator.AND);
	}
}
