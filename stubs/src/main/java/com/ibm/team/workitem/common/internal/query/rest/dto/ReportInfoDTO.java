// Stand-in for the host platform's ReportInfoDTO: one entry (severity, summary, description) of an operation report.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class ReportInfoDTO {

	private int fSeverity;

	public void setSeverity(int arg0) {
		fSeverity = arg0;
	}

	public void setSummary(String arg0) {
		fSummary = arg0;
	}

	private String fSummary;

	public String getSummary() {
		return fSummary;
	}

	public void setDescription(String arg0) {
		fDescription = arg0;
	}

	private String fDescription;

	public String getDescription() {
		return fDescription;
	}

	public int getSeverity() {
		return fSeverity;
	}
}
