// Stand-in for the host platform's repository: a reference to an item, by item id and (optionally) state id.
package com.ibm.team.repository.common;


public interface IItemHandle {

	UUID getItemId();

	UUID getStateId();

	/** The kind of item this refers to. */
	default IItemType getItemType() {
		// This answers null unless overridden, whereas the platform's handles always answer their
		// item type.
		return null;
	}

	/** Whether this refers to one state of the item rather than to its current state. */
	default boolean hasStateId() {
		return getStateId() != null;
	}

	/** Whether the other handle refers to the same item (states aside). */
	default boolean sameItemId(IItemHandle other) {
		return other != null && getItemId().equals(other.getItemId());
	}

	/** The repository that the handle came from; null when not set. */
	Object getOrigin();
}
