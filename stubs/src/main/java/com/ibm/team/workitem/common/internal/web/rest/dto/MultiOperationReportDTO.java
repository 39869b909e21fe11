// Stand-in for the host platform's MultiOperationReportDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

/**
 * Infos, problem work items and work items are live lists filled through their getters; other
 * report values are plain fields.
 */
public class MultiOperationReportDTO {

	private final java.util.List<ReportInfoDTO> fInfos = new java.util.ArrayList<ReportInfoDTO>();

	public java.util.List<ReportInfoDTO> getInfos() {
		return fInfos;
	}

	private final java.util.List<String> fProblemWorkItems = new java.util.ArrayList<String>();

	public java.util.List<String> getProblemWorkItems() {
		return fProblemWorkItems;
	}

	private final java.util.List<WorkItemDTO> fWorkItems = new java.util.ArrayList<WorkItemDTO>();

	public java.util.List<WorkItemDTO> getWorkItems() {
		return fWorkItems;
	}

	private String fMessage;

	public String getMessage() {
		return fMessage;
	}

	public void setMessage(String arg0) {
		this.fMessage = arg0;
	}

	private String fOperationName;

	public String getOperationName() {
		return fOperationName;
	}

	public void setOperationName(String arg0) {
		this.fOperationName = arg0;
	}

	private String fProblemCode;

	public String getProblemCode() {
		return fProblemCode;
	}

	public void setProblemCode(String arg0) {
		this.fProblemCode = arg0;
	}

	private int fSeverity;

	public int getSeverity() {
		return fSeverity;
	}

	public void setSeverity(int arg0) {
		this.fSeverity = arg0;
	}
}
