// Stand-in for the host platform's Approval: one approval of a work item, by one approver, of one approval descriptor, with its state.
package com.ibm.team.workitem.common.internal.model;

import java.sql.Timestamp;
import com.ibm.team.repository.common.UUID;

public abstract class Approval extends com.ibm.team.repository.common.model.Helper implements com.ibm.team.workitem.common.model.IApproval {

	private Timestamp fStateDate;

	/** When the approval's state was last set (null while pending). */
	public Timestamp getStateDate() {
		return fStateDate;
	}

	public UUID getInternalId() {
		return null;
	}

	private String fStateIdentifier;

	public String getStateIdentifier() {
		return fStateIdentifier;
	}

	public void setStateIdentifier(String stateIdentifier) {
		fStateIdentifier = stateIdentifier;
	}

	public void setStateDate(Timestamp arg0) {
		fStateDate = arg0;
	}

	private com.ibm.team.workitem.common.model.IApprovalDescriptor fDescriptor;
	private com.ibm.team.repository.common.IContributorHandle fApprover;

	/** A new approval of the descriptor by the approver, pending. */
	public Approval(com.ibm.team.workitem.common.model.IApprovalDescriptor descriptor, com.ibm.team.repository.common.IContributorHandle approver) {
		fDescriptor = descriptor;
		fApprover = approver;
		fStateIdentifier = "pending"; //$NON-NLS-1$
	}

	public Approval() {
	}

	public com.ibm.team.repository.common.IContributorHandle getApprover() {
		return fApprover;
	}

	public com.ibm.team.workitem.common.model.IApprovalDescriptor getDescriptor() {
		return fDescriptor;
	}

	/** The number of the approval's descriptor within its work item. */
	public Integer getDescriptorId() {
		return fDescriptor instanceof ApprovalDescriptor ? ((ApprovalDescriptor) fDescriptor).getId() : null;
	}

	public void unsetStateDate() {
		fStateDate = null;
	}

	public Object setDescriptorId(Integer arg0) {
		return null;
	}
}
