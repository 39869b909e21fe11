// Stand-in for the host platform's ReportInfoDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class ReportInfoDTO {

	private int fSeverity;

	public int getSeverity() {
		return fSeverity;
	}

	public void setSeverity(int arg0) {
		this.fSeverity = arg0;
	}

	private int fCauseStatusCode;

	public int getCauseStatusCode() {
		return fCauseStatusCode;
	}

	public void setCauseStatusCode(int arg0) {
		this.fCauseStatusCode = arg0;
	}

	private String fDescription;

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String arg0) {
		this.fDescription = arg0;
	}

	private String fSummary;

	public String getSummary() {
		return fSummary;
	}

	public void setSummary(String arg0) {
		this.fSummary = arg0;
	}
}
