// Stand-in for the host platform's SimpleMementoDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class SimpleMementoDTO {

	private final java.util.List<SimpleMementoDTO> fChildren = new java.util.ArrayList<SimpleMementoDTO>();

	public java.util.List<SimpleMementoDTO> getChildren() {
		return fChildren;
	}

	private String fId;

	public String getId() {
		return fId;
	}

	public void setId(String arg0) {
		this.fId = arg0;
	}

	private String fValue;

	public String getValue() {
		return fValue;
	}

	public void setValue(String arg0) {
		this.fValue = arg0;
	}
}
