/*
 * Editor binding model: ties a work item type and a project area to an ordered list of editor
 * layouts, one of which is picked by editor type.
 */
package com.ibm.team.workitem.service.internal.rest.items.model;

import java.util.ArrayList;
import java.util.List;

public class EditorBinding extends EditorItem implements IEditorBinding {
	private String  fWorkItemTypeId ,fProjectAreaId ;
	private List<IEditorLayout>fLayouts = new ArrayList<IEditorLayout>();

	/**
	 * The given type id becomes only the item id; getWorkItemType stays null until setWorkItemType
	 * is called.
	 */
	public EditorBinding(String workItemTypeId) {
		super(workItemTypeId);
	}
	
	public void setProjectArea(String projectAreaId) {
		this.fProjectAreaId = projectAreaId;
	}
	
	public String getProjectArea() {
		return fProjectAreaId;
	}
	
	public void setWorkItemType(String workItemTypeId) {
		this.fWorkItemTypeId = workItemTypeId;
	}
	
	public String getWorkItemType() {
		return fWorkItemTypeId;
	}
	
	public List<IEditorLayout> getLayouts() {
		return fLayouts;
	}
	
	/**
	 * Returns the first layout whose editor type equals the argument, or null for a null argument
	 * or when nothing matches.
	 */
	public IEditorLayout getLayout(String editorType) {
		if (editorType == null || fLayouts == null) {
			return null;
		}
		for (IEditorLayout cur : fLayouts) {
			if (editorType.equals(cur.getEditorType())) {
				return cur;
			}			
		}
		return null;
	}
	/**
	 * Null layouts are never added.
	 */
	public EditorBinding addLayout(IEditorLayout layout) {
		if (layout != null) {
			fLayouts.add(layout);
		}        
		return this;
	}
		
}
