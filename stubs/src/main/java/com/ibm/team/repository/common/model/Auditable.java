// Stand-in for the host platform's Auditable: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;
import java.sql.Timestamp;

public abstract class Auditable {

	public UUID getWorkingCopyPredecessor() {
		return null;
	}

	public Timestamp getModified() {
		return null;
	}

	public void setPredecessor(Object arg0) {
		}

	public void setMergePredecessor(Object arg0) {
		}

	public void setWorkingCopyPredecessor(Object arg0) {
		}

	public void setWorkingCopyMergePredecessor(Object arg0) {
		}
}
