// Stand-in for the host platform's WorkItemTeamAreaDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class WorkItemTeamAreaDTO {

	private String fItemId;

	public String getItemId() {
		return fItemId;
	}

	public void setItemId(String arg0) {
		this.fItemId = arg0;
	}

	private String fName;

	public String getName() {
		return fName;
	}

	public void setName(String arg0) {
		this.fName = arg0;
	}

	private String fParentItemId;

	public String getParentItemId() {
		return fParentItemId;
	}

	public void setParentItemId(String arg0) {
		this.fParentItemId = arg0;
	}

	private String fTimelineId;

	public String getTimelineId() {
		return fTimelineId;
	}

	public void setTimelineId(String arg0) {
		this.fTimelineId = arg0;
	}

	private boolean fIsArchived;

	public boolean isIsArchived() {
		return fIsArchived;
	}

	public void setIsArchived(boolean arg0) {
		this.fIsArchived = arg0;
	}
}
