/*
 * Contract for a single presentation inside a section: its title, an optional id, the attribute it
 * shows and its widget, plus property-name keys.
 */
package com.ibm.team.workitem.service.internal.rest.items.model;

public interface IPresentation extends IEditorItem {
	public static final String ITEM_TYPE_ID = "com.ibm.team.workitem.items:Presentation";

	public static final String KIND_PROPERTY = "kind";
	public static final String TITLE_PROPERTY = "title";
	public static final String ATTRIBUTE_ID_PROPERTY = "attributeId";
	public static final String WIDGET_PROPERTY = "widget";

	public abstract String getTitle();

	public abstract String getOptionalId();

	public abstract String getAttributeId();

	public abstract String getWidget();

}
