// Stand-in for the host platform's ApprovalDescriptor: an approval asked for on a work item (its number, type, name, due date) and the state its approvals add up to.
package com.ibm.team.workitem.common.internal.model;

import java.sql.Timestamp;

public abstract class ApprovalDescriptor implements com.ibm.team.workitem.common.model.IApprovalDescriptor {

	private Integer fId;
	private String fTypeIdentifier;
	private String fName;
	private java.sql.Timestamp fDueDate;
	private String fCumulativeStateIdentifier = "pending"; //$NON-NLS-1$

	/** A new approval descriptor (an approval, review or verification asked for) of that number within its work item. */
	public ApprovalDescriptor(Integer id, String typeIdentifier, String name) {
		fId = id;
		fTypeIdentifier = typeIdentifier;
		fName = name;
	}

	public ApprovalDescriptor() {
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public java.sql.Timestamp getDueDate() {
		return fDueDate;
	}

	public void setDueDate(java.sql.Timestamp dueDate) {
		fDueDate = dueDate;
	}

	public void setTypeIdentifier(String typeIdentifier) {
		fTypeIdentifier = typeIdentifier;
	}

	/** Sets the state that the approvers' votes add up to. */
	public void setCumulativeStateIdentifier(String stateIdentifier) {
		fCumulativeStateIdentifier = stateIdentifier;
	}

	public String getCumulativeStateIdentifier() {
		return fCumulativeStateIdentifier;
	}

	private Timestamp fCumulativeStateDate;

	/** When the state that the approvals add up to was last reached (null while pending). */
	public java.sql.Timestamp getCumulativeStateDate() {
		return fCumulativeStateDate;
	}

	public void setCumulativeStateDate(Timestamp arg0) {
		fCumulativeStateDate = arg0;
	}

	public Integer getId() {
		return fId;
	}

	public String getTypeIdentifier() {
		return fTypeIdentifier;
	}

	public void unsetCumulativeStateDate() {
		fCumulativeStateDate = null;
	}

	public com.ibm.team.repository.common.UUID getInternalId() {
		return null;
	}
}
