// Stand-in for the host platform's ExpressionDTO: one condition of a query (attribute, operator, values) as its client sees it.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class ExpressionDTO {

	private UIItemDTO fAttribute;
	private UIItemDTO fOperator;
	private final java.util.List<UIItemDTO> fValues = new java.util.ArrayList<UIItemDTO>();

	public UIItemDTO getAttribute() {
		return fAttribute;
	}

	public void setAttribute(UIItemDTO attribute) {
		fAttribute = attribute;
	}

	public UIItemDTO getOperator() {
		return fOperator;
	}

	public void setOperator(UIItemDTO operator) {
		fOperator = operator;
	}

	public java.util.List<UIItemDTO> getValues() {
		return fValues;
	}
}
