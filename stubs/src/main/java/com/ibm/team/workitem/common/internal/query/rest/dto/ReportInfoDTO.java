// Stand-in for the host platform's ReportInfoDTO: one entry (severity, summary, description) of an operation report.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class ReportInfoDTO {

	private int fSeverity;

	public void setSeverity(int arg0) {
		fSeverity = arg0;
	}

	public void setSummary(String arg0) {
		}

	public void setDescription(String arg0) {
		}

	public int getSeverity() {
		return fSeverity;
	}
}
