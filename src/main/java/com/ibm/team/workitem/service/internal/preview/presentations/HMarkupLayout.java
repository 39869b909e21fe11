/*
 * Fetches the tab's sections from the presentation map by the tab's element id and groups them by
 * slot. Each present slot is then written in the fixed order top, left, right, bottom. Every slot
 * is laid out with one column and false as the final flag, so the groups are appended one after
 * another to the same buffer. A slot missing from the map is skipped, and sections in any other
 * slot are never written.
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

/**
 * Lays out the sections of a tab by slot: top, left, right and bottom.
 */
public class HMarkupLayout extends MarkupLayout {

    /**
     * These names must match the slot keys produced by groupBySlot, or the sections in that slot
     * are dropped from the output.
     */
    private static final String TOP_SLOT = "top"; //$NON-NLS-1$
    private static final String LEFT_SLOT = "left"; //$NON-NLS-1$
    private static final String RIGHT_SLOT = "right"; //$NON-NLS-1$
    private static final String BOTTOM_SLOT = "bottom"; //$NON-NLS-1$

    @Override
    public void layout(TabDescriptor descriptor, Map<String, String> headDefinitions, Info context, StringBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        // get sections
        List<AbstractPresentationDescriptor> sections = (List) getPresentationMap().get(descriptor.getElementId());
        // group by slot
        Map<String, List<SectionDescriptor>> mapSlotToSections = groupBySlot(sections);

        // The order of these checks, not the order in which sections were declared, decides which
        // slot's markup comes first in the buffer.
        if (mapSlotToSections.containsKey(TOP_SLOT)) {
            // top area
            layoutSections(mapSlotToSections.get(TOP_SLOT), 1, headDefinitions, context, builder, false, monitor);
        }
        if (mapSlotToSections.containsKey(LEFT_SLOT)) {
            // left column
            layoutSections(mapSlotToSections.get(LEFT_SLOT), 1, headDefinitions, context, builder, false, monitor);
        }
        if (mapSlotToSections.containsKey(RIGHT_SLOT)) {
            // right column
            layoutSections(mapSlotToSections.get(RIGHT_SLOT), 1, headDefinitions, context, builder, false, monitor);
        }
        if (mapSlotToSections.containsKey(BOTTOM_SLOT)) {
            // bottom area
            layoutSections(mapSlotToSections.get(BOTTOM_SLOT), 1, headDefinitions, context, builder, false, monitor);
        }
    }

}
