// Stand-in for the host platform's Item: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model;

import java.sql.Timestamp;

public abstract class Item<T> {

	public Timestamp getModified() {
		return null;
	}

	public java.util.Map<String, String> getStringExtensions() {
		return java.util.Collections.emptyMap();
	}

	/** The value of the named property of the item; the stand-in item keeps none. */
	public Object getPropertyValue(String name) {
		return null;
	}
}
