// Stand-in for the host platform's LinkDetectionConfigDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

/**
 * Holds link detection settings; work item type names go into the live list returned by
 * getWorkItemTypeNames.
 */
public class LinkDetectionConfigDTO {

	private final java.util.List<String> fWorkItemTypeNames = new java.util.ArrayList<String>();

	public java.util.List<String> getWorkItemTypeNames() {
		return fWorkItemTypeNames;
	}

	private String fAttachmentName;

	public String getAttachmentName() {
		return fAttachmentName;
	}

	public void setAttachmentName(String arg0) {
		this.fAttachmentName = arg0;
	}

	private String fCommentName;

	public String getCommentName() {
		return fCommentName;
	}

	public void setCommentName(String arg0) {
		this.fCommentName = arg0;
	}

	private String fProjectAreaId;

	public String getProjectAreaId() {
		return fProjectAreaId;
	}

	public void setProjectAreaId(String arg0) {
		this.fProjectAreaId = arg0;
	}
}
