// Stand-in for the host platform's EditorPresentationDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class EditorPresentationDTO {

	private String fId;

	public String getId() {
		return fId;
	}

	public void setId(String arg0) {
		this.fId = arg0;
	}

	private final java.util.List<PagePresentationDTO> fPages = new java.util.ArrayList<PagePresentationDTO>();

	public java.util.List<PagePresentationDTO> getPages() {
		return fPages;
	}

	private LinkDetectionConfigDTO fLinkDetectionConfig;

	public LinkDetectionConfigDTO getLinkDetectionConfig() {
		return fLinkDetectionConfig;
	}

	public void setLinkDetectionConfig(LinkDetectionConfigDTO arg0) {
		this.fLinkDetectionConfig = arg0;
	}
}
