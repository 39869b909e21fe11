// Stand-in for the host platform's ContentDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class ContentDTO {

	private String fContent;
	private boolean fIsHTML;
	private final java.util.List<InlineLinkDTO> fLinks = new java.util.ArrayList<InlineLinkDTO>();


	public void setContent(String arg0) {
		this.fContent = arg0;
	}

	public void setIsHTML(boolean arg0) {
		this.fIsHTML = arg0;
	}

	public String getContent() {
		return fContent;
	}

	public java.util.List<InlineLinkDTO> getLinks() {
		return fLinks;
	}

	public boolean isIsHTML() {
		return fIsHTML;
	}
}
