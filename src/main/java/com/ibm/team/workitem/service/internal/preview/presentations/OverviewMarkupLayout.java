package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.SectionDescriptor;
import com.ibm.team.workitem.common.internal.presentations.TabDescriptor;
import com.ibm.team.workitem.service.internal.preview.Info;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Lays out the overview tab: the details slot side by side in two columns, then the left, right
 * and bottom slots, each in a single column with wrapped text.
 */
public class OverviewMarkupLayout extends MarkupLayout {

	/**
	 * Only sections in these four slots are laid out. Sections grouped under any other slot id
	 * produce no output on this tab.
	 */
	private static final String DETAILS_SLOT = "details"; //$NON-NLS-1$
	private static final String LEFT_SLOT = "left"; //$NON-NLS-1$
	private static final String RIGHT_SLOT = "right"; //$NON-NLS-1$
	private static final String BOTTOM_SLOT = "bottom"; //$NON-NLS-1$

	@Override
	public void layout(TabDescriptor descriptor, Map<String, String> headDefinitions, Info context, StringBuilder buffer, IProgressMonitor monitor) throws TeamRepositoryException {
		List<AbstractPresentationDescriptor> sections = getPresentationMap().get(descriptor.getElementId());
		Map<String, List<SectionDescriptor>> mapSlotToSections = groupBySlot(sections);

		// Slots missing from the map produce no output.
		if (mapSlotToSections.containsKey(DETAILS_SLOT)) {
			// The order of these calls is the order in the buffer. Details comes first, spread
			// over two columns, then left, right and bottom, each in one column. Moving a block
			// moves its sections in the output.
			layoutSections(mapSlotToSections.get(DETAILS_SLOT), 2, headDefinitions, context, buffer, true, monitor);
		}
		if (mapSlotToSections.containsKey(LEFT_SLOT)) {
			layoutSections(mapSlotToSections.get(LEFT_SLOT), 1, headDefinitions, context, buffer, true, monitor);
		}
		if (mapSlotToSections.containsKey(RIGHT_SLOT)) {
			layoutSections(mapSlotToSections.get(RIGHT_SLOT), 1, headDefinitions, context, buffer, true, monitor);
		}
		if (mapSlotToSections.containsKey(BOTTOM_SLOT)) {
			layoutSections(mapSlotToSections.get(BOTTOM_SLOT), 1, headDefinitions, context, buffer, true, monitor);
		}
	}
}
