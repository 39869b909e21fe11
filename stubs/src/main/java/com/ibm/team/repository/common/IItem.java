// Stand-in for the host platform's repository: an item state held by the store.
package com.ibm.team.repository.common;

import com.ibm.team.process.common.IProjectAreaHandle;

public interface IItem extends IItemHandle {

	String STATE_ID_PROPERTY = "stateId"; //$NON-NLS-1$

	String ITEM_ID_PROPERTY = "itemId"; //$NON-NLS-1$

	String CONTEXT_ID_PROPERTY = "contextId"; //$NON-NLS-1$

	Object getWorkingCopy();

	String MODIFIED_PROPERTY = "modified"; //$NON-NLS-1$

	/** When this state of the item was saved; null for items that keep no such date. */
	default java.util.Date modified() {
		return null;
	}

	/** A handle to this item. */
	IItemHandle getItemHandle();
}
