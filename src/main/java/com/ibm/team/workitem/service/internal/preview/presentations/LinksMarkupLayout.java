/*
 * Lays out a links tab by grouping its sections by slot and writing attachments, then subscribers,
 * then links. A slot absent from the map is skipped, and sections in any other slot are never
 * written. Every slot uses one column; attachments pass false as the sixth argument to
 * layoutSections, while subscribers and links pass true.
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

public class LinksMarkupLayout extends MarkupLayout {

    // slots on attachments tab
    private static final String ATTACHMENTS_SLOT = "attachments"; //$NON-NLS-1$

    /**
     * Slot names must match the keys produced by groupBySlot.
     */
    private static final String SUBSCRIBERS_SLOT = "subscribers"; //$NON-NLS-1$

    private static final String LINKS_SLOT = "links"; //$NON-NLS-1$

    @Override
    public void layout(TabDescriptor descriptor, Map<String, String> headDefinitions, Info context, StringBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        // get sections
        List<AbstractPresentationDescriptor> sections = (List) getPresentationMap().get(descriptor.getElementId());
        // group by slot
        Map<String, List<SectionDescriptor>> mapSlotToSections = groupBySlot(sections);

        // The order of these checks fixes the order of the output, not the order in which the
        // sections were declared.
        if (mapSlotToSections.containsKey(ATTACHMENTS_SLOT)) {
            layoutAttachments(headDefinitions, context, builder, monitor, mapSlotToSections);
        }
        if (mapSlotToSections.containsKey(SUBSCRIBERS_SLOT)) {
            layoutSubscribers(headDefinitions, context, builder, monitor, mapSlotToSections);
        }
        if (mapSlotToSections.containsKey(LINKS_SLOT)) {
            layoutLinks(headDefinitions, context, builder, monitor, mapSlotToSections);
        }
    }

    /**
     * Each helper receives the whole slot map and reads only its own slot; it is called only after
     * that key was found.
     */
    private void layoutAttachments(Map<String, String> headDefinitions, Info context, StringBuilder buffer, IProgressMonitor monitor,
            Map<String, List<SectionDescriptor>> mapSlotToSections) throws TeamRepositoryException {
        List<SectionDescriptor> attachmentsSections = mapSlotToSections.get(ATTACHMENTS_SLOT);
        layoutSections(attachmentsSections, 1, headDefinitions, context, buffer, false, monitor);
    }

    private void layoutSubscribers(Map<String, String> headDefinitions, Info context, StringBuilder buffer, IProgressMonitor monitor,
            Map<String, List<SectionDescriptor>> mapSlotToSections) throws TeamRepositoryException {
        // single column layout
        List<SectionDescriptor> subscribersSections = mapSlotToSections.get(SUBSCRIBERS_SLOT);
        layoutSections(subscribersSections, 1, headDefinitions, context, buffer, true, monitor);
    }

    /**
     * Links use the same one-column layout and true flag as subscribers.
     */
    private void layoutLinks(Map<String, String> headDefinitions, Info context, StringBuilder buffer,
            IProgressMonitor monitor, Map<String, List<SectionDescriptor>> mapSlotToSections) throws TeamRepositoryException {
        List<SectionDescriptor> linksSections = mapSlotToSections.get(LINKS_SLOT);
        layoutSections(linksSections, 1, headDefinitions, context, buffer, true, monitor);
    }
}
