// Stand-in for the host platform's AttributeTypeMapping: names the OSLC attribute type of an item by its item type (WorkItem: workItem).
package com.ibm.team.workitem.common.internal.oslc.mappings;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;

public abstract class AttributeTypeMapping {

	/** The attribute type of the item, its item type's name with a small first letter (a query descriptor's: query, as its resource handler names it), or null. */
	public static String getAttributeType(IItemHandle item) {
		IItemType type = item == null ? null : item.getItemType();
		if (type == null || type.getName() == null || type.getName().isEmpty())
			return null;
		if (type == com.ibm.team.workitem.common.query.IQueryDescriptor.ITEM_TYPE)
			return "query"; //$NON-NLS-1$
		return Character.toLowerCase(type.getName().charAt(0)) + type.getName().substring(1);
	}
}
