/*
 * Contract for a tab of an editor layout: its title, a layout string and its sections, plus
 * property-name keys; implementations must return a non-null section list.
 */
package com.ibm.team.workitem.service.internal.rest.items.model;

import java.util.List;

public interface ITab extends IEditorItem {
	public static final String ITEM_TYPE_ID = "com.ibm.team.workitem.items:Tab";
	public static final String LAYOUT_PROPERTY = "layout";
	public static final String TITLE_PROPERTY = "title";
	public static final String SECTION_ID_PROPERTY = "sectionId";
	public static final String SECTIONS_PROPERTY = "sections";

	public abstract String getTitle();

	public abstract String getLayout();

	/**
	 * 
	 * @return a <strong>non-null</strong> list of sections contained by this tab.
	 */
	public abstract List<ISection> getSections();

}
