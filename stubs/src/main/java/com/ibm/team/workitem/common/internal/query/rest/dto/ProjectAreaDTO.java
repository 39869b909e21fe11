// Stand-in for the host platform's ProjectAreaDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class ProjectAreaDTO extends UIItemDTO {

	private String fConfigurationStateId;

	public void setConfigurationStateId(String value) {
		fConfigurationStateId = value;
	}

	public String getConfigurationStateId() {
		return fConfigurationStateId;
	}
}
