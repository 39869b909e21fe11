/*
 * Contract for editor bindings: their item type id, the editor-type keys used to choose a layout,
 * property-name keys, and read accessors for type, project area and layouts.
 */
package com.ibm.team.workitem.service.internal.rest.items.model;

import java.util.List;

public interface IEditorBinding extends IEditorItem {
	public static final String ITEM_TYPE_ID = "com.ibm.team.workitem.items:EditorBinding";
	
	public static final String EDITOR_TYPE_FULL = "";
	public static final String EDITOR_TYPE_INLINE = "com.ibm.team.workitem.web.inline";
	public static final String EDITOR_TYPE_PREVIEW = "com.ibm.team.apt.ui.internal.previewPane";
	public static final String EDITOR_TYPE_LIGHTWEIGHT = "com.ibm.team.workitem.editor.lightweight";
	
	public static final String WORKITEM_TYPE_PROPTERY = "workitemType";
	public static final String PROJECT_AREA_PROPTERY = "projectArea";
	public static final String EDITOR_ID_PROPTERY = "editorId";
	public static final String EDITOR_LAYOUTS = "editorLayouts";

	public String getWorkItemType();
	public String getProjectArea();
	public List<IEditorLayout> getLayouts();	
	/**
	 * Returns the layout for one editor type, such as EDITOR_TYPE_INLINE.
	 */
	public IEditorLayout getLayout(String editorType);

}
