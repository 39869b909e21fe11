// Stand-in for the host platform's EditableAttributeExpression: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.query.rest.dto.OperatorDTO;

public abstract class EditableAttributeExpression {

	public IQueryableAttribute getAttribute() {
		return null;
	}

	public OperatorDTO getOperator() {
		return null;
	}

	public Object getValues() {
		return null;
	}
}
