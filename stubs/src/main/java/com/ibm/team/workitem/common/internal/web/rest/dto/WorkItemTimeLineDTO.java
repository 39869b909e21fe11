// Stand-in for the host platform's WorkItemTimeLineDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class WorkItemTimeLineDTO {

	private boolean fIsDefault;

	public boolean isIsDefault() {
		return fIsDefault;
	}

	public void setIsDefault(boolean arg0) {
		this.fIsDefault = arg0;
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
}
