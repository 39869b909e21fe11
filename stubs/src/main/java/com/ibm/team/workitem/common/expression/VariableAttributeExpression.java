// Stand-in for the host platform's work item query model: a comparison of one attribute with a variable resolved when the query runs.
package com.ibm.team.workitem.common.expression;

import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.model.AttributeOperation;

public class VariableAttributeExpression extends AttributeExpression {

	/** The variable is the expression's value. */
	public VariableAttributeExpression(IQueryableAttribute attribute, AttributeOperation operation, IAttributeVariable<?> variable) {
		super(attribute, operation, variable);
	}

	@Override
	public void accept(ProgressExpressionVisitor visitor, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		visitor.visit(this, monitor);
	}
}
