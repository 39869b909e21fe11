// Stand-in for the host platform's IArbitraryProperties: a bag of named values (strings, flags, ids, item handles, dynamic elements) that a migration keeps in its data store by key.
package com.ibm.team.repository.migration.blackboard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

public interface IArbitraryProperties {

	Factory FACTORY = new Factory();

	/** Creates empty property bags. */
	class Factory {
		public IArbitraryProperties createArtitraryProperties() {
			return new Properties();
		}
	}

	String getString(Object name);

	void setString(Object name, String value);

	boolean getBoolean(Object name);

	void setBoolean(Object name, boolean value);

	UUID getUUID(String name);

	List<IItemHandle> getReferencedItems(Object name);

	void setReferencedItems(Object name, List<IItemHandle> items);

	List<IDynamicElement> getDynamicReferencedHelpers(String name);

	void setDynamicReferencedHelpers(String name, List<IDynamicElement> helpers);

	/** The bag: the values by name; an unset list is empty, an unset flag false. */
	class Properties implements IArbitraryProperties {
		private final Map<Object, Object> fValues = new LinkedHashMap<Object, Object>();

		public String getString(Object name) {
			return (String) fValues.get(name);
		}

		public void setString(Object name, String value) {
			fValues.put(name, value);
		}

		public boolean getBoolean(Object name) {
			return Boolean.TRUE.equals(fValues.get(name));
		}

		public void setBoolean(Object name, boolean value) {
			fValues.put(name, Boolean.valueOf(value));
		}

		public UUID getUUID(String name) {
			Object value = fValues.get(name);
			return value instanceof String ? UUID.valueOf((String) value) : (UUID) value;
		}

		@SuppressWarnings("unchecked")
		public List<IItemHandle> getReferencedItems(Object name) {
			Object value = fValues.get(name);
			return value == null ? new java.util.ArrayList<IItemHandle>() : new java.util.ArrayList<IItemHandle>((List<IItemHandle>) value);
		}

		public void setReferencedItems(Object name, List<IItemHandle> items) {
			fValues.put(name, new java.util.ArrayList<IItemHandle>(items));
		}

		@SuppressWarnings("unchecked")
		public List<IDynamicElement> getDynamicReferencedHelpers(String name) {
			Object value = fValues.get(name);
			return value == null ? new java.util.ArrayList<IDynamicElement>() : new java.util.ArrayList<IDynamicElement>((List<IDynamicElement>) value);
		}

		public void setDynamicReferencedHelpers(String name, List<IDynamicElement> helpers) {
			fValues.put(name, new java.util.ArrayList<IDynamicElement>(helpers));
		}
	}
}
