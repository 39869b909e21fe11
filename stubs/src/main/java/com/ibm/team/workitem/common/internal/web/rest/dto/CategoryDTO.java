// Stand-in for the host platform's CategoryDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public abstract class CategoryDTO {

	public void setPath(String arg0) {
		}
}
