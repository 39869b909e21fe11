// Stand-in for the host platform's SectionPresentationDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class SectionPresentationDTO {

	private final java.util.List<PresentationDTO> fPresentations = new java.util.ArrayList<PresentationDTO>();

	public java.util.List<PresentationDTO> getPresentations() {
		return fPresentations;
	}

	private final java.util.Map<String, Object> fProperties = new java.util.LinkedHashMap<String, Object>();

	public java.util.Map<String, Object> getProperties() {
		return fProperties;
	}

	private String fSlot;

	public String getSlot() {
		return fSlot;
	}

	public void setSlot(String arg0) {
		this.fSlot = arg0;
	}
}
