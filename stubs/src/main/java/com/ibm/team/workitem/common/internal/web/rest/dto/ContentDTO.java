// Stand-in for the host platform's ContentDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public abstract class ContentDTO {

	public void setContent(String arg0) {
		}

	public void setIsHTML(boolean arg0) {
		}

	public String getContent() {
		return null;
	}

	public Object getLinks() {
		return null;
	}
}
