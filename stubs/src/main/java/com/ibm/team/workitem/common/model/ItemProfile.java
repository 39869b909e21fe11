// Stand-in for the host platform's work item model: which properties of an item type to fetch.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;

public class ItemProfile<T extends IItem> {

	private final IItemType fItemType;

	private ItemProfile(IItemType itemType) {
		fItemType = itemType;
	}

	/** A profile that fetches every property of the item type. */
	public static <T extends IItem> ItemProfile<T> createFullProfile(IItemType itemType) {
		return new ItemProfile<T>(itemType);
	}
}
