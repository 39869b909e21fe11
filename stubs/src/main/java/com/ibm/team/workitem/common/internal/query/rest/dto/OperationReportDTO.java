// Stand-in for the host platform's OperationReportDTO: the outcome (severity, infos, saved query) of a query editor operation.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class OperationReportDTO {

	private int fSeverity;
	private EditableQueryDTO fQuery;

	public void setSeverity(int arg0) {
		fSeverity = arg0;
	}

	public int getSeverity() {
		return fSeverity;
	}

	public void setQuery(EditableQueryDTO arg0) {
		fQuery = arg0;
	}

	public EditableQueryDTO getQuery() {
		return fQuery;
	}

	public void setOperationName(String arg0) {
		fOperationName = arg0;
	}

	private String fOperationName;

	public String getOperationName() {
		return fOperationName;
	}

	private String fMessage;

	public void setMessage(String arg0) {
		fMessage = arg0;
	}

	/** The message of the operation's outcome. */
	public String getMessage() {
		return fMessage;
	}

	private final java.util.List<ReportInfoDTO> fInfos = new java.util.ArrayList<ReportInfoDTO>();

	public java.util.List<ReportInfoDTO> getInfos() {
		return fInfos;
	}
}
