// Stand-in for the host platform's AttributeExpressionDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class AttributeExpressionDTO {

	private AttributeDTO fAttribute;
	private OperatorDTO fOperator;
	private final java.util.List<VariableDTO> fVariables = new java.util.ArrayList<VariableDTO>();
	private final java.util.List<UIItemDTO> fValues = new java.util.ArrayList<UIItemDTO>();


	public void setAttribute(AttributeDTO arg0) {
		this.fAttribute = arg0;
	}

	public AttributeDTO getAttribute() {
		return fAttribute;
	}

	public void setOperator(OperatorDTO arg0) {
		this.fOperator = arg0;
	}

	public OperatorDTO getOperator() {
		return fOperator;
	}

	public java.util.List<VariableDTO> getVariables() {
		return fVariables;
	}

	public java.util.List<UIItemDTO> getValues() {
		return fValues;
	}
}
