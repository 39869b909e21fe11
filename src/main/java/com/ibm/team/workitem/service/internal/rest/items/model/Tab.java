/*
 * Tab model item holding a layout string, a title and an ordered list of sections, with lookup of
 * a section by id.
 */
package com.ibm.team.workitem.service.internal.rest.items.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents the Tab of a layout.  A tab contains sections.
 * 
 */
public class Tab extends EditorItem implements ITab {	
	private String fLayout;
	private String fTitle;
	private List<ISection> fSections;

	public Tab(String id, String layout) {
		super(id);
		this.fLayout = layout;
	}

	public String getTitle() {
		return fTitle;
	}	
	
	public ITab setTitle(String title) {
		this.fTitle = title;
		return this;
	}

	public String getLayout() {
		return fLayout;
	}
	
	public ITab setLayout(String layout) {
		this.fLayout = layout;
		return this;
	}
	
	/**
	 * The presentations array holds the sections to add; a null array is ignored, and otherwise
	 * they are appended in order to a list created on first use.
	 */
	public ITab addSections(ISection ...presentations) {
		if (presentations != null) {
			initialize();
			this.fSections.addAll(Arrays.asList(presentations));
		}
		return this;
	}

	public ITab setSections(List<ISection>sections) {
		fSections = sections;
		return this;
	}
	/**
	 * Read-only view of the sections, or an empty list when none exist, which keeps the non-null
	 * rule of ITab.
	 */
	public List<ISection> getSections() {
		return fSections != null ? Collections.<ISection>unmodifiableList(fSections) 
									: Collections.<ISection>emptyList();
	}
	
	/**
	 * Returns the first section whose id equals the argument, or null for a null id, no sections,
	 * or no match.
	 */
	public ISection getSection(String id) {		
		if (fSections == null || id == null) {
			return null;
		}
		for (ISection cur : fSections) {
			if (id.equals(cur.getId())) {
				return cur;
			}			
		}
		return null;
	}
	
	private void initialize() {
		if (fSections == null){
			fSections =new ArrayList<ISection>();
		}
	}

}
