// Stand-in for the host platform's SectionDescriptor: a section of a tab of a work item editor presentation, placed in a slot of the tab's layout.
package com.ibm.team.workitem.common.internal.presentations;

public class SectionDescriptor extends AbstractPresentationDescriptor {
	private final String fTitle;
	private final String fSlot;

	public SectionDescriptor(String elementId, String title, String slot) {
		super(elementId);
		fTitle = title;
		fSlot = slot;
	}

	public String getTitle() {
		return fTitle;
	}

	public String getSlot() {
		return fSlot;
	}
}
