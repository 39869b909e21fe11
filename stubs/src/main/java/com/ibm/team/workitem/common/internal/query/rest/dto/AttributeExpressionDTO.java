// Stand-in for the host platform's AttributeExpressionDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public abstract class AttributeExpressionDTO {

	public void setAttribute(AttributeDTO arg0) {
		}

	public void setOperator(OperatorDTO arg0) {
		}

	public Object getVariables() {
		return null;
	}

	public Object getValues() {
		return null;
	}
}
