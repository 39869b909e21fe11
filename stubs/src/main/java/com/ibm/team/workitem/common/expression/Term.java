// Stand-in for the host platform's work item query model: expressions joined by AND or OR.
package com.ibm.team.workitem.common.expression;

import java.util.ArrayList;
import java.util.List;

public class Term extends Expression {

	public interface Operator {
		int AND = 0;
		int OR = 1;
	}

	private final int fOperator;
	private final List<Expression> fExpressions = new ArrayList<Expression>();

	/** An empty term joining with Operator.AND or Operator.OR. */
	public Term(int operator) {
		fOperator = operator;
	}

	public void add(Expression expression) {
		fExpressions.add(expression);
	}

	public int getOperator() {
		return fOperator;
	}

	/** The joined expressions, in the order added. */
	public List<Expression> getExpressions() {
		return fExpressions;
	}
}
