// Stand-in for the host platform's ListDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public abstract class ListDTO {

	public Object getItem() {
		return null;
	}
}
