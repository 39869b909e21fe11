/*
 * Holds request-style parameters, one key mapped to an array of values, used to build predicates
 * for ChangeEventQuery. param accumulates values per key, and equals compares by value contents
 * rather than by array identity.
 */
package com.ibm.team.workitem.service.internal.feed;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map used for fake HTTP request parameters when creating filters for
 * {@link ChangeEventQuery}s. Uses the map itself to store multiple parameter
 * values and only adds a new key-value-pair if the value is not empty.
 */
public class ParameterMap extends HashMap<String, String[]> {

	private static final long serialVersionUID = -6345243493977130227L;

	public ParameterMap() {
	}

	public ParameterMap(Map<String, String[]> map) {
		super(map);
	}

	/**
	 * Appends values to any existing array for the key. For example, param("c","workitem")
	 * followed by param("c","message") stores {"workitem","message"}. A call with no values
	 * changes nothing.
	 */
	public ParameterMap param(String key, String... values) {
		if (values.length > 0) {
			if (super.containsKey(key)) {
				String[] existing = super.get(key);
				String[] newValue = new String[existing.length + values.length];
				System.arraycopy(existing, 0, newValue, 0, existing.length);
				System.arraycopy(values, 0, newValue, existing.length,
						values.length);
				super.put(key, newValue);
			} else {
				super.put(key, values);
			}
		}
		return this;
	}

	/**
	 * Values are compared as lists, in order. A key missing on one side counts as an empty list,
	 * so a key mapped to an empty array equals an absent key.
	 */
	@Override
	public boolean equals(Object other) {
		try {
			Map<String, String[]> otherMap = (Map<String, String[]>) other;
			for (Map.Entry<String, String[]> param : this.entrySet()) {
				if (!(list(param.getValue()).equals(list(otherMap.get(param
						.getKey()))))) {
					return false;
				}
			}
			for (Map.Entry<String, String[]> otherParam : otherMap.entrySet()) {
				if (!(list(otherParam.getValue()).equals(list(this
						.get(otherParam.getKey()))))) {
					return false;
				}
			}
			return true;
		} catch (ClassCastException e) {
			return false;
		}
	}

	private List<String> list(String[] v) {
		return v != null ? Arrays.asList(v) : Collections.<String> emptyList();
	}

	public boolean hasParameter(String key) {
		return super.containsKey(key);
	}

	/**
	 * An exact, case-sensitive match of one value among the key's values.
	 */
	public boolean hasParameterValue(String key, String value) {
		return hasParameter(key) ? Arrays.asList(super.get(key)).contains(
				value) : false;
	}

}
