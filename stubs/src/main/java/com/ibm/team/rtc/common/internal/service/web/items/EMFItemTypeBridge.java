// Stand-in for the host platform's EMFItemTypeBridge: the web item type identifier of a repository item type ("<namespace>:<name>").
package com.ibm.team.rtc.common.internal.service.web.items;

import com.ibm.team.repository.common.IItemType;

public abstract class EMFItemTypeBridge {

	public static String toIdentifier(IItemType itemType) {
		return itemType.getNamespaceURI() + ':' + itemType.getName();
	}
}
