// Stand-in for the host platform's Approval: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import java.sql.Timestamp;
import com.ibm.team.repository.common.UUID;

public abstract class Approval {

	public Timestamp getStateDate() {
		return null;
	}

	public UUID getInternalId() {
		return null;
	}

	public String getStateIdentifier() {
		return null;
	}

	public void setStateDate(Timestamp arg0) {
		}

	public Object getDescriptor() {
		return null;
	}

	public boolean getDescriptorId() {
		return false;
	}

	public void unsetStateDate() {
		}
}
