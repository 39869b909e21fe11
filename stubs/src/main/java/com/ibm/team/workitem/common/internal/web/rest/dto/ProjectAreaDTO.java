// Stand-in for the host platform's ProjectAreaDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

/**
 * Bean for a project area; archived defaults to false and the string fields to null.
 */
public class ProjectAreaDTO {

	private boolean fArchived;

	public boolean isArchived() {
		return fArchived;
	}

	public void setArchived(boolean arg0) {
		this.fArchived = arg0;
	}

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

	private String fStateId;

	public String getStateId() {
		return fStateId;
	}

	public void setStateId(String arg0) {
		this.fStateId = arg0;
	}

	private String fSummary;

	public String getSummary() {
		return fSummary;
	}

	public void setSummary(String arg0) {
		this.fSummary = arg0;
	}
}
