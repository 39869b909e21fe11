// Stand-in for the host platform's SortOrderDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public abstract class SortOrderDTO {

	public void setAscending(boolean arg0) {
		}
}
