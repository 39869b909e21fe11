// Stand-in for the host platform's WikiDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class WikiDTO {

	private String fHtmlText;

	public String getHtmlText() {
		return fHtmlText;
	}

	public void setHtmlText(String arg0) {
		this.fHtmlText = arg0;
	}

	private String fWikiText;

	public String getWikiText() {
		return fWikiText;
	}

	public void setWikiText(String arg0) {
		this.fWikiText = arg0;
	}
}
