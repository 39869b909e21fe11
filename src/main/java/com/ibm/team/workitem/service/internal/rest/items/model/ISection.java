/*
 * Contract for a section of an editor tab: its title, slot and ordered presentations, plus the
 * property-name key for each.
 */
package com.ibm.team.workitem.service.internal.rest.items.model;

import java.util.List;

public interface ISection extends IEditorItem {
	public static final String ITEM_TYPE_ID = "com.ibm.team.workitem.items:Section";
	public static final String TITLE_PROPERTY = "title";
	public static final String SLOT_PROPERTY = "slot";
	public static final String PRESENTATIONS_PROPERTY = "presentations";

	public abstract String getTitle();

	public abstract String getSlot();

	public abstract List<IPresentation> getPresentations();

}
