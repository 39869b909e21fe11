// Stand-in for the host platform's work item query model: a comparison of one attribute with a value.
package com.ibm.team.workitem.common.expression;

import com.ibm.team.workitem.common.model.AttributeOperation;

public class AttributeExpression extends Expression {

	private final IQueryableAttribute fAttribute;
	private final AttributeOperation fOperation;
	private final Object fValue;

	public AttributeExpression(IQueryableAttribute attribute, AttributeOperation operation, Object value) {
		fAttribute = attribute;
		fOperation = operation;
		fValue = value;
	}

	public IQueryableAttribute getAttribute() {
		return fAttribute;
	}

	public String getAttributeIdentifier() {
		return fAttribute.getIdentifier();
	}

	public AttributeOperation getOperation() {
		return fOperation;
	}

	public Object getValue() {
		return fValue;
	}

	@Override
	public void accept(ProgressExpressionVisitor visitor, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		visitor.visit(this, monitor);
	}

	/** The text of an expression element for display. */
	public static String toString(Object element) {
		return String.valueOf(element);
	}
}
