// Stand-in for the host platform's web item service (IItemService): the web item types, one per
// identifier ("<namespace>:<name>", e.g. "com.ibm.team.workitem.items:Tab"), that the attribute and
// item type providers name. Reached through PlatformProxy, as the other platform services.
package com.ibm.team.repository.service.host;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.rtc.common.internal.service.web.items.ItemType;

public class WebItems {

	private final Map<String, ItemType> fTypes = new HashMap<String, ItemType>();

	/** The item type of the identifier, the same object for each call. */
	public synchronized ItemType getItemType(String identifier) {
		ItemType type = fTypes.get(identifier);
		if (type == null)
			fTypes.put(identifier, type = new ItemType(identifier));
		return type;
	}
}
