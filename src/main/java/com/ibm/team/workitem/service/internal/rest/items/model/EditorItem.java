/*
 * Base for all editor model items: a fixed id plus a string property map that is created only when
 * a property is first added.
 */
package com.ibm.team.workitem.service.internal.rest.items.model;

import java.util.HashMap;
import java.util.Map;

public abstract class EditorItem implements IEditorItem {
	private final String fId;
	private Map<String, String> fProperties;
	
	public EditorItem(String id) {
		fId = id;
	}
	
	public String getId() {
		return fId;		
	}

	public Map<String, String> getProperties() {
		return fProperties;
	}
	
	
	/**
	 * Stores the given map by reference, null included; the caller picks V, so asking for a V this
	 * item is not fails with ClassCastException at the call site.
	 */
	@SuppressWarnings("unchecked")
	public <V extends IEditorItem> V setProperties(Map<String, String> properties) {
		fProperties = properties;
		return (V) this;
	}

	@SuppressWarnings("unchecked")
	public <V extends IEditorItem> V addProperties(Map<String,String> properties) {
		if (properties != null && !properties.isEmpty()) {
			initialize();
			fProperties.putAll(properties);
		}
		return (V) this;
	}

	@SuppressWarnings("unchecked")
	public <V extends IEditorItem> V addProperty(String key, String value) {
		initialize();
		fProperties.put(key, value);
		return (V) this;
	}

	private void initialize() {
		if (fProperties == null) {
			fProperties = new HashMap<String,String>();
		}
	}

}
