// Stand-in for the host platform's Auditable: the model interface of stored items (an interface, as the model implementations also extend EMF objects); plain defaults where an implementation has no own body.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;
import java.sql.Timestamp;

public interface Auditable extends Item<Object> {

	default UUID getWorkingCopyPredecessor() {
		return null;
	}

	default Timestamp getModified() {
		return null;
	}

	/**
	 * These stub setters ignore their argument, unlike the platform's item.
	 */
	default void setPredecessor(Object arg0) {
		}

	default void setMergePredecessor(Object arg0) {
		}

	default void setWorkingCopyPredecessor(Object arg0) {
		}

	default void setWorkingCopyMergePredecessor(Object arg0) {
		}
}
