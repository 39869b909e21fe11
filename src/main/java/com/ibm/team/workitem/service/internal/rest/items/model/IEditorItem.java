/*
 * Common contract for editor model items: a string id and a string-to-string property map.
 */
package com.ibm.team.workitem.service.internal.rest.items.model;

import java.util.Map;

public interface IEditorItem {
	public static final String ID_PROPERTY = "id";
	public static final String PROPERTY_PROPERTY = "property";

	public abstract String getId();

	public abstract Map<String, String> getProperties();

}
