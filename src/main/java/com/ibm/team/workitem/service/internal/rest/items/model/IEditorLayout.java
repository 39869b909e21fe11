package com.ibm.team.workitem.service.internal.rest.items.model;

import java.util.List;

public interface IEditorLayout extends IEditorItem {
	public static final String ITEM_TYPE_ID = "com.ibm.team.workitem.items:EditorLayout";
	
	/**
	 * Same values as the editor types in IEditorBinding.
	 */
	public static final String EDITOR_TYPE_FULL = "";
	public static final String EDITOR_TYPE_INLINE = "com.ibm.team.workitem.web.inline";
	public static final String EDITOR_TYPE_PREVIEW = "com.ibm.team.apt.ui.internal.previewPane";
	public static final String EDITOR_TYPE_LIGHTWEIGHT = "com.ibm.team.workitem.editor.lightweight";

	public static final String TAB_ID_PROPERTY = "tabId";
	public static final String TABS_PROPERTY = "tabs";
	public static final String EDITOR_ID_PROPERTY = "editorId";
	/**
	 * The editor type is stored under the key "target".
	 */
	public static final String  EDITOR_TYPE_PROPTERY = "target";

	public abstract String getEditorType();

	public abstract List<ITab> getTabs();

	/**
	 * Retrieves a list containing all of the {@linkplain ISection sections} contained in this layout.
	 * 
	 * @return a list containing all of the sections for this layout
	 */
	public abstract List<ISection> getSections();

	/**
	 * Retrieves a list containing all of the {@linkplain IPresentation presentations} in this layout.
	 * 
	 * @return a list containing all the presentations for this layout
	 */
	public abstract List<IPresentation> getPresentations();

}
