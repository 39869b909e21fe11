// Stand-in for the host platform's WorkItemTemplateDTO: a work item template of a project area and its attribute variables.
package com.ibm.team.workitem.common.internal.query.rest.dto;

/**
 * Keeps values in plain fields and an ArrayList, without the EMF change notification of the
 * platform's class.
 */
public class WorkItemTemplateDTO {

	private String fProjectAreaItemId;
	private String fDescription;
	private final java.util.List<AttributeDTO> fAttributeVariables = new java.util.ArrayList<AttributeDTO>();

	public String getProjectAreaItemId() {
		return fProjectAreaItemId;
	}

	public void setProjectAreaItemId(String projectAreaItemId) {
		fProjectAreaItemId = projectAreaItemId;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	public java.util.List<AttributeDTO> getAttributeVariables() {
		return fAttributeVariables;
	}

	private String fId;
	private String fLabel;

	public String getId() {
		return fId;
	}

	public void setId(String id) {
		fId = id;
	}

	public String getLabel() {
		return fLabel;
	}

	public void setLabel(String label) {
		fLabel = label;
	}
}
