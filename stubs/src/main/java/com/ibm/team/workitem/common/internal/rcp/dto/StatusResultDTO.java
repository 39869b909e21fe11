// Stand-in for the host platform's StatusResultDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

import com.ibm.team.process.common.advice.IOperationReport;

public class StatusResultDTO {

	public Object getSeverity() {
		return null;
	}

	public Object getMessage() {
		return null;
	}

	public Object getException() {
		return null;
	}

	public void setSeverity(int arg0) {
		}

	public void setMessage(String arg0) {
		}

	public void setCode(int arg0) {
		}

	public void setException(ExceptionDTO arg0) {
		}

	public Object setOperationReport(IOperationReport arg0) {
		return null;
	}
}
