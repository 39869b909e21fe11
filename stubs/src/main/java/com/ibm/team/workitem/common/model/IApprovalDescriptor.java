// Stand-in for the host platform's work item model: one approval of a work item, with its type and its combined state.
package com.ibm.team.workitem.common.model;

import java.sql.Timestamp;

public interface IApprovalDescriptor {

	String getTypeIdentifier();

	/** The state that the approvers' votes add up to. */
	String getCumulativeStateIdentifier();
	String getName();
	Timestamp getDueDate();

	/**
	 * These setters do nothing in this stub; the platform stores the given value.
	 */
	default void setName(String name) {
	}

	default void setTypeIdentifier(String typeIdentifier) {
	}

	default void setDueDate(Timestamp dueDate) {
	}
}
