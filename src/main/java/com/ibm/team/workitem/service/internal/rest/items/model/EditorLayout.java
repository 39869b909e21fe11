/*
 * Editor layout model: an editor type plus ordered tabs, with flattened lists of the sections and
 * presentations those tabs hold.
 */
package com.ibm.team.workitem.service.internal.rest.items.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditorLayout extends EditorItem implements IEditorLayout {
	private String fEditorType;
	private List<ITab>fTabs;	
	
	public EditorLayout(String id) {
		super(id);
	}

	public String getEditorType() {
		return fEditorType;
	}
	
	public EditorLayout setEditorType(String editorType) {
		fEditorType = editorType;
		return this;
	}
	
	/**
	 * A null array is ignored; otherwise the tabs are appended in order to a list created on first
	 * use.
	 */
	public IEditorLayout addTabs(ITab ...tabs) {
		if (tabs == null) {
			return this;
		}
		initialize();
		for (ITab cur : tabs) {
			fTabs.add(cur);
		}
		return this;
	}
	
	/**
	 * Keeps the caller's list, so later addTabs calls append into it.
	 */
	public IEditorLayout setTabs(List<ITab>tabs) {
		fTabs = tabs;
		return this;
	}
	
	public List<ITab> getTabs() {
		return fTabs != null ?  Collections.<ITab>unmodifiableList(fTabs) : Collections.<ITab>emptyList();
	}

	/**
	 * Builds a new list on each call by joining each tab's sections in tab order; getPresentations
	 * does the same one level down.
	 */
	public List<ISection> getSections() {
		List<ISection>result = new ArrayList<ISection>();
		for (ITab tab : getTabs()) {
			result.addAll(tab.getSections());
		}
		return result;
	}

	public List<IPresentation> getPresentations() {
		List<IPresentation>result = new ArrayList<IPresentation>();
		for (ISection section : getSections()) {
			result.addAll(section.getPresentations());
		}
		return result;
	}
	
	private void initialize() {
		if (fTabs == null) {
			fTabs = new ArrayList<ITab>();
		}
	}		
}
