// Stand-in for the host platform's stored item states: what each state that the stand-in item store keeps answers alike, being a full state that may be changed as a working copy of its item.
package com.ibm.team.workitem.common.internal.model.impl;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.UUID;

interface StoredItemState extends IAuditable, com.ibm.team.repository.common.model.Auditable, com.ibm.team.repository.common.model.ItemHandle {

	/** A copy of this state to change: the same ids, so that its predecessor is this state. */
	default Object getWorkingCopy() {
		return com.ibm.team.repository.service.host.ItemStore.copy(this);
	}

	/** The state that this working copy was made from: its state id (null for a new item). */
	default UUID getWorkingCopyPredecessor() {
		return getStateId();
	}

	default boolean isWorkingCopy() {
		return true;
	}

	default boolean isComplete() {
		return true;
	}

	default boolean hasFullState() {
		return true;
	}

	default boolean isPropertySet(String property) {
		return true;
	}

	default boolean sameStateId(IAuditable other) {
		return other != null && getItemId().equals(other.getItemId()) && java.util.Objects.equals(getStateId(), other.getStateId());
	}

	/**
	 * Does nothing here; the platform's protected items become immutable.
	 */
	default void protect() {
	}

	default Object getOrigin() {
		return null;
	}
}
