// Stand-in for the host platform's transport helpers: the entity tag of an item state.
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.IItemHandle;

public class TransportUtil {

	/** The quoted entity tag of an item: its item id and state id. */
	public static String eTagFor(IItemHandle item) {
		return "\"" + item.getItemId().getUuidValue() + (item.getStateId() == null ? "" : " " + item.getStateId().getUuidValue()) + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
