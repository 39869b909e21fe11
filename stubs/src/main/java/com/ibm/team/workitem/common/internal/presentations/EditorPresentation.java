// Stand-in for the host platform's EditorPresentation: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.presentations;

public abstract class EditorPresentation {

	/** The tabs, sections and presentations of the editor, by the id of the layout or tab that holds them. */
	public abstract java.util.Map<String, java.util.List<AbstractPresentationDescriptor>> getPresentationsMap();

	/** The id of the editor's layout: the key of its tabs in the presentations map. */
	public abstract String getEditorLayout();

	/** The layout type of each tab, by tab id. */
	public abstract java.util.Map<String, String> getTabLayouts();

	/** The id of the presentation. */
	public String getPresentationId() {
		return null;
	}

	/** The type of element (work item type or attribute) the presentation is bound to. */
	public String getBindingElementType() {
		return null;
	}

	/** The id of the tab that holds the element (section or presentation) of the given id. */
	public String getTabForElementId(String elementId) {
		return null;
	}
}
