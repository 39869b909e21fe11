// Stand-in for the host platform's StatusResultDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

import com.ibm.team.process.common.advice.IOperationReport;

public class StatusResultDTO {

	public int getSeverity() {
		return fSeverity;
	}

	public String getMessage() {
		return fMessage;
	}

	public ExceptionDTO getException() {
		return fException;
	}

	public void setCode(int arg0) {
		fCode = arg0;
	}

	private int fCode;

	public int getCode() {
		return fCode;
	}

	public Object setOperationReport(IOperationReport arg0) {
		return null;
	}

	private int fSeverity;
	private String fMessage;
	private ExceptionDTO fException;

	public void setSeverity(int severity) {
		fSeverity = severity;
	}

	public void setMessage(String message) {
		fMessage = message;
	}

	public void setException(ExceptionDTO exception) {
		fException = exception;
	}
}
