/*
 * Section model item holding a slot, a title and an ordered list of presentations that is created
 * on the first add.
 */
package com.ibm.team.workitem.service.internal.rest.items.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents the section of a layout. Sections contain presentations.
 */
public class Section extends EditorItem implements ISection {
	private String fSlot;
	private String fTitle;
	private List<IPresentation> fPresentations;

	public Section(String sectionId) {
		super(sectionId);
	}
	
	public String getSlot() {
		return fSlot;
	}

	public Section setSlot(String slot) {
		fSlot = slot;
		return this;
	}
	
	public String getTitle() {
		return fTitle;
	}
	
	public Section setTitle(String title) {
		fTitle = title;
		return this;
	}

	/**
	 * Returns a read-only view of the backing list, or an empty list when none was set or added.
	 */
	public List<IPresentation> getPresentations() {
		return fPresentations != null ? Collections.<IPresentation>unmodifiableList(fPresentations) 
				: Collections.<IPresentation>emptyList();
	}

	/**
	 * Keeps the caller's list by reference, so later addPresentations calls append into it; null
	 * resets the section to no presentations.
	 */
	public ISection setPresentations(List<IPresentation> presentations) {
		fPresentations = presentations;
		return this;
	}

	/**
	 * A null array is ignored; otherwise the elements are appended in array order.
	 */
	public ISection addPresentations(IPresentation ...presentations) {
		if (presentations != null) {
			initialize();
			this.fPresentations.addAll(Arrays.asList(presentations));
		}
		return this;
	}
	
	private void initialize() {
		if (fPresentations == null) {
			fPresentations = new ArrayList<IPresentation>();
		}
	}
	
	
}
