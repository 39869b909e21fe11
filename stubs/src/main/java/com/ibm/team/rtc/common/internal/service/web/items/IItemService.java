// Stand-in for the host platform's web item service: answers the item types that the providers register.
package com.ibm.team.rtc.common.internal.service.web.items;

public interface IItemService {

	ItemType getItemType(String identifier);
}
