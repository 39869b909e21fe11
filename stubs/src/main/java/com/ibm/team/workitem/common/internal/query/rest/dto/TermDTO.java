// Stand-in for the host platform's TermDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class TermDTO {

	private final java.util.List<TermDTO> fTermExpressions = new java.util.ArrayList<TermDTO>();
	private final java.util.List<AttributeExpressionDTO> fAttributeExpressions = new java.util.ArrayList<AttributeExpressionDTO>();


	public java.util.List<TermDTO> getTermExpressions() {
		return fTermExpressions;
	}

	public java.util.List<AttributeExpressionDTO> getAttributeExpressions() {
		return fAttributeExpressions;
	}

	private String fOperator;

	public void setOperator(String value) {
		fOperator = value;
	}

	public String getOperator() {
		return fOperator;
	}
}
