// Stand-in for the host platform's ItemType: the model side of an item type (every IItemType of the registry is one), naming the property that holds an item's human readable id.
package com.ibm.team.repository.common.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.common.IItemType;

public interface ItemType extends IItemType {

	/** The id property names that item model classes declare for their types. */
	Map<IItemType, String> ID_PROPERTIES = new ConcurrentHashMap<IItemType, String>();

	/** The name of the property that holds the human readable id of this type's items, or null. */
	default String idPropertyName() {
		return ID_PROPERTIES.get(this);
	}
}
