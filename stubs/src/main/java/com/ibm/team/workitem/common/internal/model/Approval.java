// Stand-in for the host platform's Approval: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import java.sql.Timestamp;
import com.ibm.team.repository.common.UUID;

public abstract class Approval extends com.ibm.team.repository.common.model.Helper implements com.ibm.team.workitem.common.model.IApproval {

	public Timestamp getStateDate() {
		return null;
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
		}

	public com.ibm.team.workitem.common.model.IApprovalDescriptor getDescriptor() {
		return null;
	}

	public boolean getDescriptorId() {
		return false;
	}

	public void unsetStateDate() {
		}

	public Object setDescriptorId(Integer arg0) {
		return null;
	}
}
