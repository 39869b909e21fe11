// Stand-in for the host platform's UIItemSetDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class UIItemSetDTO {

	private final java.util.List<com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO> fUiItems = new java.util.ArrayList<com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO>();

	public java.util.List<com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO> getUiItems() {
		return fUiItems;
	}

	private String fAttributeName;

	public String getAttributeName() {
		return fAttributeName;
	}

	public void setAttributeName(String arg0) {
		this.fAttributeName = arg0;
	}
}
