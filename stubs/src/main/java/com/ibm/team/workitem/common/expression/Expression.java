// Stand-in for the host platform's work item query model: a node of a query's condition tree.
package com.ibm.team.workitem.common.expression;

public abstract class Expression {

	/** Hands this expression to the visitor (a node of no kind the visitor knows is passed over). */
	public void accept(ProgressExpressionVisitor visitor, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
	}
}
