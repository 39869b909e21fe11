// Stand-in for the host platform's work item query model: a query statement, what it selects and the expression its results meet.
package com.ibm.team.workitem.common.expression;

public class Statement {

	private final SelectClause fSelectClause;
	private final Expression fConditions;

	public Statement(SelectClause selectClause, Expression conditions) {
		fSelectClause = selectClause;
		fConditions = conditions;
	}

	public SelectClause getSelectClause() {
		return fSelectClause;
	}

	public Expression getConditions() {
		return fConditions;
	}
}
