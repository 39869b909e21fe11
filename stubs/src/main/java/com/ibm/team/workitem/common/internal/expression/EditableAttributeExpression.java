// Stand-in for the host platform's EditableAttributeExpression: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.query.rest.dto.OperatorDTO;

public class EditableAttributeExpression extends EditableExpression {

	private final IQueryableAttribute fAttribute;
	private final com.ibm.team.workitem.common.model.AttributeOperation fOperator;
	private final java.util.List<Object> fValues = new java.util.ArrayList<Object>();

	public EditableAttributeExpression(IQueryableAttribute attribute, com.ibm.team.workitem.common.model.AttributeOperation operator) {
		fAttribute = attribute;
		fOperator = operator;
	}

	public IQueryableAttribute getAttribute() {
		return fAttribute;
	}

	public com.ibm.team.workitem.common.model.AttributeOperation getOperator() {
		return fOperator;
	}

	public java.util.List<Object> getValues() {
		return fValues;
	}

	public void addValue(Object arg0) {
		fValues.add(arg0);
	}

	/** The attribute expression: one value as is, several as a list; a link existence test without values has no value (null), the test alone. */
	@Override
	public com.ibm.team.workitem.common.expression.Expression createExpression() {
		Object value = fValues.isEmpty() && fOperator instanceof com.ibm.team.workitem.common.internal.query.LinkExistsOperation ? null
				: fValues.size() == 1 ? fValues.get(0) : new java.util.ArrayList<Object>(fValues);
		return new com.ibm.team.workitem.common.expression.AttributeExpression(fAttribute, fOperator, value);
	}
}
