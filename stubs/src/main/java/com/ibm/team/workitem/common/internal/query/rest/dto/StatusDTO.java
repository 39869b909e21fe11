// Stand-in for the host platform's StatusDTO: a bean for the outcome of a REST call (severity, message, details).
package com.ibm.team.workitem.common.internal.query.rest.dto;

import java.util.List;

public class StatusDTO {

	private int fSeverity;
	private String fMessage;
	private final List<String> fDetails = new java.util.ArrayList<String>();

	public void setSeverity(int arg0) {
		this.fSeverity = arg0;
	}

	public int getSeverity() {
		return fSeverity;
	}

	public void setMessage(String arg0) {
		this.fMessage = arg0;
	}

	public String getMessage() {
		return fMessage;
	}

	public List<String> getDetails() {
		return fDetails;
	}
}
