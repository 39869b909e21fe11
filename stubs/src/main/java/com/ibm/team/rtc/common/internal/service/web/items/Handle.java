// Stand-in for the host platform's web item Handle: an item type identifier and an item id.
package com.ibm.team.rtc.common.internal.service.web.items;

public class Handle {

	private final String fItemTypeId;
	private final String fItemId;

	private Handle(String itemTypeId, String itemId) {
		fItemTypeId = itemTypeId;
		fItemId = itemId;
	}

	public static Handle itemHandle(String itemTypeId, String itemId) {
		return new Handle(itemTypeId, itemId);
	}

	public String getItemTypeId() {
		return fItemTypeId;
	}

	public String getItemId() {
		return fItemId;
	}
}
