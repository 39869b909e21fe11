// Stand-in for the host platform's CategoryDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class CategoryDTO extends com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO {

	private String fPath;


	public void setPath(String arg0) {
		this.fPath = arg0;
	}

	public String getPath() {
		return fPath;
	}
}
