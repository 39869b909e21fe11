// Stand-in for the host platform's ItemImpl: the base class of item implementations; holds the item and state ids.
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

public abstract class ItemImpl implements IItem {

	private UUID fItemId;
	private UUID fStateId;

	public UUID getItemId() {
		return fItemId;
	}

	public UUID getStateId() {
		return fStateId;
	}

	public void setItemId(UUID itemId) {
		fItemId = itemId;
	}

	public Object getWorkingCopy() {
		return this;
	}

	public IItemHandle getItemHandle() {
		return this;
	}

	public Object getOrigin() {
		return null;
	}
}
