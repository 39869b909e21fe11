// Stand-in for the host platform's SaveResultDTO: the result of saving one item: its new state, links and attachments, and the participants' status.
package com.ibm.team.workitem.common.internal.rcp.dto;

import com.ibm.team.repository.common.IReconcileReport;

public class SaveResultDTO {

	private Object fUpdatedState;
	private IReconcileReport fReconcileReport;
	private StatusResultDTO fInternalParticipantStatus;
	private final java.util.List<com.ibm.team.links.common.ILink> fUpdatedLinks = new java.util.ArrayList<com.ibm.team.links.common.ILink>();
	private final java.util.List<com.ibm.team.workitem.common.model.IAttachment> fUpdatedAttachments = new java.util.ArrayList<com.ibm.team.workitem.common.model.IAttachment>();

	public Object getUpdatedState() {
		return fUpdatedState;
	}

	public java.util.List<com.ibm.team.links.common.ILink> getUpdatedLinks() {
		return fUpdatedLinks;
	}

	public IReconcileReport getReconcileReport() {
		return fReconcileReport;
	}

	public void setUpdatedState(Object arg0) {
		fUpdatedState = arg0;
	}

	public int getSeverity() {
		return fInternalParticipantStatus == null ? 0 : fInternalParticipantStatus.getSeverity();
	}

	public void setInternalParticipantStatus(StatusResultDTO arg0) {
		fInternalParticipantStatus = arg0;
	}

	public java.util.List<com.ibm.team.workitem.common.model.IAttachment> getUpdatedAttachments() {
		return fUpdatedAttachments;
	}

	public void setReconcileReport(IReconcileReport arg0) {
		fReconcileReport = arg0;
	}

	public Object setOperationReport(Object arg0) {
		return null;
	}

	public StatusResultDTO getInternalParticipantStatus() {
		return fInternalParticipantStatus;
	}
}
