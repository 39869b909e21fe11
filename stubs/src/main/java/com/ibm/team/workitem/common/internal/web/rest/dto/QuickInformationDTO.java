// Stand-in for the host platform's QuickInformationDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

/**
 * Bean for quick information on a link: the source-link flag and five strings are stored and read
 * back as given.
 */
public class QuickInformationDTO {

	private boolean fIsSourceLink;

	public boolean isIsSourceLink() {
		return fIsSourceLink;
	}

	public void setIsSourceLink(boolean arg0) {
		this.fIsSourceLink = arg0;
	}

	private String fLinkTypeId;

	public String getLinkTypeId() {
		return fLinkTypeId;
	}

	public void setLinkTypeId(String arg0) {
		this.fLinkTypeId = arg0;
	}

	private String fTargetPartId;

	public String getTargetPartId() {
		return fTargetPartId;
	}

	public void setTargetPartId(String arg0) {
		this.fTargetPartId = arg0;
	}

	private String fTargetTabId;

	public String getTargetTabId() {
		return fTargetTabId;
	}

	public void setTargetTabId(String arg0) {
		this.fTargetTabId = arg0;
	}

	private String fTitle;

	public String getTitle() {
		return fTitle;
	}

	public void setTitle(String arg0) {
		this.fTitle = arg0;
	}

	private String fWidget;

	public String getWidget() {
		return fWidget;
	}

	public void setWidget(String arg0) {
		this.fWidget = arg0;
	}
}
