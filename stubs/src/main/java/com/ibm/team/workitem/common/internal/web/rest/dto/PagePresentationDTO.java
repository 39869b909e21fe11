// Stand-in for the host platform's PagePresentationDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class PagePresentationDTO {

	private final java.util.Map<String, Object> fProperties = new java.util.LinkedHashMap<String, Object>();

	public java.util.Map<String, Object> getProperties() {
		return fProperties;
	}

	private final java.util.List<SectionPresentationDTO> fSections = new java.util.ArrayList<SectionPresentationDTO>();

	public java.util.List<SectionPresentationDTO> getSections() {
		return fSections;
	}

	private String fLayout;

	public String getLayout() {
		return fLayout;
	}

	public void setLayout(String arg0) {
		this.fLayout = arg0;
	}
}
