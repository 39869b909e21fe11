// Stand-in for the host platform's OperationReportDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

/**
 * Report for one work item operation; infos go into a live list, the rest are plain fields.
 */
public class OperationReportDTO {

	private final java.util.List<ReportInfoDTO> fInfos = new java.util.ArrayList<ReportInfoDTO>();

	public java.util.List<ReportInfoDTO> getInfos() {
		return fInfos;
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

	private int fSeverity;

	public int getSeverity() {
		return fSeverity;
	}

	public void setSeverity(int arg0) {
		this.fSeverity = arg0;
	}

	private WorkItemDTO fWorkItem;

	public WorkItemDTO getWorkItem() {
		return fWorkItem;
	}

	public void setWorkItem(WorkItemDTO arg0) {
		this.fWorkItem = arg0;
	}
}
