// Stand-in for the host platform's TabDescriptor: a tab of a work item editor presentation.
package com.ibm.team.workitem.common.internal.presentations;

public class TabDescriptor extends AbstractPresentationDescriptor {
	private final String fTitle;

	public TabDescriptor(String elementId, String title) {
		super(elementId);
		fTitle = title;
	}

	public String getTitle() {
		return fTitle;
	}
}
