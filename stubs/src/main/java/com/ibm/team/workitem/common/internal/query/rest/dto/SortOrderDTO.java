// Stand-in for the host platform's SortOrderDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class SortOrderDTO extends AttributeDTO {

	private boolean fAscending;


	public void setAscending(boolean arg0) {
		this.fAscending = arg0;
	}

	public boolean isAscending() {
		return fAscending;
	}
}
