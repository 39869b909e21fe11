// Stand-in for the host platform's PresentationDTO: how the query editor presents an attribute (widget, properties, variables, operators).
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class PresentationDTO {

	private String fWidgetClass;
	private AttributeDTO fAttribute;

	public void setWidgetClass(String arg0) {
		fWidgetClass = arg0;
	}

	public String getWidgetClass() {
		return fWidgetClass;
	}

	public void setAttribute(AttributeDTO arg0) {
		fAttribute = arg0;
	}

	public AttributeDTO getAttribute() {
		return fAttribute;
	}

	private final java.util.Map<String, String> fProperties = new java.util.HashMap<String, String>();
	private final java.util.List<VariableDTO> fVariables = new java.util.ArrayList<VariableDTO>();
	private final java.util.List<OperatorDTO> fOperators = new java.util.ArrayList<OperatorDTO>();

	public java.util.Map<String, String> getProperties() {
		return fProperties;
	}

	public java.util.List<VariableDTO> getVariables() {
		return fVariables;
	}

	public java.util.List<OperatorDTO> getOperators() {
		return fOperators;
	}
}
