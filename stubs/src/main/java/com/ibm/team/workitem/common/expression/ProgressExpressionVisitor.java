// Stand-in for the host platform's ProgressExpressionVisitor: walks a query expression tree, node by node.
package com.ibm.team.workitem.common.expression;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class ProgressExpressionVisitor {

	/** Each visit answers whether the parts of the node are to be visited too. */
	public boolean visit(Statement statement, IProgressMonitor monitor) throws TeamRepositoryException {
		return true;
	}

	public boolean visit(Term term, IProgressMonitor monitor) throws TeamRepositoryException {
		return true;
	}

	public boolean visit(AttributeExpression expression, IProgressMonitor monitor) throws TeamRepositoryException {
		return true;
	}

	public boolean visit(VariableAttributeExpression expression, IProgressMonitor monitor) throws TeamRepositoryException {
		return visit((AttributeExpression) expression, monitor);
	}

	public boolean visit(SelectClause selectClause, IProgressMonitor monitor) throws TeamRepositoryException {
		return true;
	}

	public boolean visit(SortCriteria sortCriteria, IProgressMonitor monitor) throws TeamRepositoryException {
		return true;
	}

	public boolean visit(SimilarityExpression expression, IProgressMonitor monitor) throws TeamRepositoryException {
		return true;
	}

	public boolean visit(WorkItemExpression expression, IProgressMonitor monitor) throws TeamRepositoryException {
		return true;
	}
}
