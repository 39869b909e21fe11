// Stand-in for the host platform's Item: the model interface of every item (an interface, as the model implementations also extend EMF objects); a property is read through its getter.
package com.ibm.team.repository.common.model;

import java.sql.Timestamp;

public interface Item<T> {

	default Timestamp getModified() {
		return null;
	}

	default java.util.Map<String, String> getStringExtensions() {
		return java.util.Collections.emptyMap();
	}

	/** The value of the named property of the item, read through its getter (null if it has none). */
	default Object getPropertyValue(String name) {
		try {
			return getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(this); //$NON-NLS-1$
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
