// Stand-in for the host platform's JSONCollection: the JSON values that serializers add, in order; a handle (a web item handle or an item handle) is written as an object of its type and id.
package com.ibm.team.rtc.common.internal.service.web.items;

import java.util.List;

import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

public class JSONCollection {

	private final JSONArray fValues = new JSONArray();

	public void add(Object value) {
		fValues.add(toJson(value));
	}

	public void addList(List<?> values) {
		JSONArray array = new JSONArray();
		for (Object value : values)
			array.add(toJson(value));
		fValues.add(array);
	}

	public void addNull() {
		fValues.add(null);
	}

	/** A value of the given type: an item handle (or a collection of them) as a handle of its item type and id, as the serializers write handles. */
	public void addUnknown(Class<?> type, Object value) {
		if (java.util.Collection.class.isAssignableFrom(type))
			addList(new java.util.ArrayList<Object>((java.util.Collection<?>) value));
		else
			add(value);
	}

	public JSONArray getValues() {
		return fValues;
	}

	private static Object toJson(Object value) {
		if (value instanceof Handle) {
			JSONObject handle = new JSONObject();
			handle.put("itemType", ((Handle) value).getItemTypeId()); //$NON-NLS-1$
			handle.put("itemId", ((Handle) value).getItemId()); //$NON-NLS-1$
			return handle;
		}
		if (value instanceof com.ibm.team.repository.common.IItemHandle)
			return toJson(Handle.itemHandle(EMFItemTypeBridge.toIdentifier(((com.ibm.team.repository.common.IItemHandle) value).getItemType()), ((com.ibm.team.repository.common.IItemHandle) value).getItemId().getUuidValue()));
		if (value instanceof java.util.Date)
			return Long.valueOf(((java.util.Date) value).getTime());
		return value;
	}
}
