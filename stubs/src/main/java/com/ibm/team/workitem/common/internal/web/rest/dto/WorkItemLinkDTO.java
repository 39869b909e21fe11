// Stand-in for the host platform's WorkItemLinkDTO: declared from the calls that the work item service makes. A link to a work item: a link DTO with the work item's number.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class WorkItemLinkDTO extends LinkDTO {

	private int fId;

	public int getId() {
		return fId;
	}

	public void setId(int arg0) {
		this.fId = arg0;
	}
}
