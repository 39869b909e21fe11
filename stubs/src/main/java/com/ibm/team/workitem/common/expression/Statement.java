// Stand-in for the host platform's work item query model: a query statement, what it selects and the expression its results meet.
package com.ibm.team.workitem.common.expression;

public class Statement extends Expression {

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

	/** Visits the statement, then (unless the visitor declines) its select clause, its conditions and its sort criteria. */
	@Override
	public void accept(ProgressExpressionVisitor visitor, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		if (visitor.visit(this, monitor)) {
			if (fSelectClause != null)
				visitor.visit(fSelectClause, monitor);
			if (fConditions != null)
				fConditions.accept(visitor, monitor);
			for (SortCriteria sortCriteria : fSortCriteria)
				visitor.visit(sortCriteria, monitor);
		}
	}

	private java.util.List<SortCriteria> fSortCriteria = java.util.Collections.emptyList();

	/** A statement whose results are sorted by the criteria, in order. */
	public Statement(SelectClause selectClause, Expression conditions, java.util.List<SortCriteria> sortCriteria) {
		this(selectClause, conditions);
		fSortCriteria = sortCriteria;
	}

	public java.util.List<SortCriteria> getSortCriteria() {
		return fSortCriteria;
	}

	public boolean hasSortCriteria() {
		return fSortCriteria != null && !fSortCriteria.isEmpty();
	}
}
