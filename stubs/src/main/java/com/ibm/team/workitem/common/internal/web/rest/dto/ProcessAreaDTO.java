// Stand-in for the host platform's ProcessAreaDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class ProcessAreaDTO {

	private final java.util.List<ProcessAreaDTO> fChildren = new java.util.ArrayList<ProcessAreaDTO>();

	public java.util.List<ProcessAreaDTO> getChildren() {
		return fChildren;
	}

	private String fDevelopmentLineId;

	public String getDevelopmentLineId() {
		return fDevelopmentLineId;
	}

	public void setDevelopmentLineId(String arg0) {
		this.fDevelopmentLineId = arg0;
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
