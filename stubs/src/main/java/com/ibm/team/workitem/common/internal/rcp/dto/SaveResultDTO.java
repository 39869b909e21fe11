// Stand-in for the host platform's SaveResultDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

import com.ibm.team.repository.common.IReconcileReport;

public class SaveResultDTO {

	public Object getUpdatedState() {
		return null;
	}

	public Object getUpdatedLinks() {
		return null;
	}

	public IReconcileReport getReconcileReport() {
		return null;
	}

	public void setUpdatedState(Object arg0) {
		}

	public int getSeverity() {
		return 0;
	}

	public void setInternalParticipantStatus(StatusResultDTO arg0) {
		}

	public Object getUpdatedAttachments() {
		return null;
	}

	public void setReconcileReport(IReconcileReport arg0) {
		}

	public Object setOperationReport(Object arg0) {
		return null;
	}
}
