/*
 * Lays out a tab's sections into left and right slots. The section list is looked up in the
 * presentation map by the tab's element id and grouped by slot. Each slot that is present goes to
 * layoutSections, left before right, so left markup precedes right markup in the shared buffer. A
 * tab with sections in only one slot lays out only that slot.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.SectionDescriptor;
import com.ibm.team.workitem.common.internal.presentations.TabDescriptor;
import com.ibm.team.workitem.service.internal.preview.Info;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class CustomAttributesMarkupLayout extends MarkupLayout {

	private static final String LEFT_SLOT = "left"; //$NON-NLS-1$
	private static final String RIGHT_SLOT = "right"; //$NON-NLS-1$

	@SuppressWarnings("unchecked")
	@Override
	public void layout(TabDescriptor tabDescriptor,
			Map<String, String> headDefinitions, Info context,
			StringBuilder buffer, IProgressMonitor monitor) throws TeamRepositoryException {
		// Raw cast: the map entry is treated as a list of presentation descriptors, and the
		// unchecked warning is suppressed for it.
		List<AbstractPresentationDescriptor> sections = (List) getPresentationMap().get(tabDescriptor.getElementId());
		Map<String, List<SectionDescriptor>> mapSlotToSections = groupBySlot(sections);
		// A slot missing from the grouping is skipped, not laid out empty.
		if (mapSlotToSections.containsKey(LEFT_SLOT)) {
			layoutLeft(headDefinitions, context, buffer, monitor,
					mapSlotToSections);
		}
		if (mapSlotToSections.containsKey(RIGHT_SLOT)) {
			layoutRight(headDefinitions, context, buffer, monitor,
					mapSlotToSections);
		}
	}

	private void layoutLeft(Map<String, String> headDefinitions, Info context,
			StringBuilder buffer, IProgressMonitor monitor, Map<String, List<SectionDescriptor>> mapSlotToSections) throws TeamRepositoryException {
		List<SectionDescriptor> sections = (List<SectionDescriptor>) mapSlotToSections.get(LEFT_SLOT);
		// Left sections are laid out with the argument 2 and right sections with 1; both pass
		// true.
		layoutSections(sections, 2, headDefinitions, context, buffer, true,
				monitor);
	}

	private void layoutRight(Map<String, String> headDefinitions, Info context,
			StringBuilder buffer, IProgressMonitor monitor, Map<String, List<SectionDescriptor>> mapSlotToSections) throws TeamRepositoryException {
		List<SectionDescriptor> sections = mapSlotToSections.get(RIGHT_SLOT);
		layoutSections(sections, 1, headDefinitions, context, buffer, true,
				monitor);
	}

}
