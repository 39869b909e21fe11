// Stand-in for the host platform's PresentationDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

/**
 * Bean for an attribute presentation: the properties map is a LinkedHashMap, so entries keep the
 * order they were put in, and every other value is a plain field with a getter and setter.
 */
public class PresentationDTO {

	private com.ibm.team.workitem.common.internal.query.rest.dto.AttributeDTO fAttribute;

	public com.ibm.team.workitem.common.internal.query.rest.dto.AttributeDTO getAttribute() {
		return fAttribute;
	}

	public void setAttribute(com.ibm.team.workitem.common.internal.query.rest.dto.AttributeDTO arg0) {
		this.fAttribute = arg0;
	}

	private String fAttributeType;

	public String getAttributeType() {
		return fAttributeType;
	}

	public void setAttributeType(String arg0) {
		this.fAttributeType = arg0;
	}

	private final java.util.Map<String, Object> fProperties = new java.util.LinkedHashMap<String, Object>();

	public java.util.Map<String, Object> getProperties() {
		return fProperties;
	}

	private String fPartId;

	public String getPartId() {
		return fPartId;
	}

	public void setPartId(String arg0) {
		this.fPartId = arg0;
	}

	private String fPresentationDescription;

	public String getPresentationDescription() {
		return fPresentationDescription;
	}

	public void setPresentationDescription(String arg0) {
		this.fPresentationDescription = arg0;
	}

	private String fPresentationId;

	public String getPresentationId() {
		return fPresentationId;
	}

	public void setPresentationId(String arg0) {
		this.fPresentationId = arg0;
	}

	private String fWidget;

	public String getWidget() {
		return fWidget;
	}

	public void setWidget(String arg0) {
		this.fWidget = arg0;
	}

	private String fAttributeId;

	public String getAttributeId() {
		return fAttributeId;
	}

	public void setAttributeId(String arg0) {
		this.fAttributeId = arg0;
	}

	private String fAttributeLabel;

	public String getAttributeLabel() {
		return fAttributeLabel;
	}

	public void setAttributeLabel(String arg0) {
		this.fAttributeLabel = arg0;
	}
}
