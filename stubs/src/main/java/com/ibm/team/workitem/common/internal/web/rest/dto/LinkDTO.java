// Stand-in for the host platform's LinkDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class LinkDTO {

	private String fComment;
	private String fItemId;
	private String fUrl;
	private String fWeburi;
	private Object fTarget;


	public void setComment(String arg0) {
		this.fComment = arg0;
	}

	public void setItemId(String arg0) {
		this.fItemId = arg0;
	}

	public void setUrl(String arg0) {
		this.fUrl = arg0;
	}

	public void setWeburi(String arg0) {
		this.fWeburi = arg0;
	}

	public String getUrl() {
		return fUrl;
	}

	public void setTarget(Object arg0) {
		this.fTarget = arg0;
	}

	public String getComment() {
		return fComment;
	}

	public String getItemId() {
		return fItemId;
	}

	public String getWeburi() {
		return fWeburi;
	}

	public Object getTarget() {
		return fTarget;
	}
}
