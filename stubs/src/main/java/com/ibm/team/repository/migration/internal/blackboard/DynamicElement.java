// Stand-in for the host platform's DynamicElement: a dynamic element whose values are set by name, kept in a map.
package com.ibm.team.repository.migration.internal.blackboard;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.blackboard.IDynamicElement;

public abstract class DynamicElement implements IDynamicElement {

	private final Map<String, String> fValues = new LinkedHashMap<String, String>();

	public void setString(String name, String value) {
		fValues.put(name, value);
	}

	public String getString(String name) {
		return fValues.get(name);
	}

	public UUID getUUID(String name) {
		String value = fValues.get(name);
		return value == null ? null : UUID.valueOf(value);
	}
}
