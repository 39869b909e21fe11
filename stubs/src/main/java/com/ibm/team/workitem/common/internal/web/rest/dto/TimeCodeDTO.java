// Stand-in for the host platform's TimeCodeDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class TimeCodeDTO {

	private String fTimeCodeId;

	public String getTimeCodeId() {
		return fTimeCodeId;
	}

	public void setTimeCodeId(String arg0) {
		this.fTimeCodeId = arg0;
	}

	private String fTimeCodeLabel;

	public String getTimeCodeLabel() {
		return fTimeCodeLabel;
	}

	public void setTimeCodeLabel(String arg0) {
		this.fTimeCodeLabel = arg0;
	}
}
