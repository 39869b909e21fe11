// Stand-in for the host platform's web ItemType: a web item type by its identifier.
package com.ibm.team.rtc.common.internal.service.web.items;

public class ItemType {

	private final String fIdentifier;

	public ItemType(String identifier) {
		fIdentifier = identifier;
	}

	public String getIdentifier() {
		return fIdentifier;
	}
}
