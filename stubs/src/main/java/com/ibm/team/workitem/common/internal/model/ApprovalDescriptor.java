// Stand-in for the host platform's ApprovalDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import java.sql.Timestamp;

public abstract class ApprovalDescriptor implements com.ibm.team.workitem.common.model.IApprovalDescriptor {

	public String getCumulativeStateIdentifier() {
		return null;
	}

	public java.sql.Timestamp getCumulativeStateDate() {
		return null;
	}

	public void setCumulativeStateDate(Timestamp arg0) {
		}

	public Integer getId() {
		return null;
	}

	public String getTypeIdentifier() {
		return null;
	}

	public void unsetCumulativeStateDate() {
		}

	public com.ibm.team.repository.common.UUID getInternalId() {
		return null;
	}
}
