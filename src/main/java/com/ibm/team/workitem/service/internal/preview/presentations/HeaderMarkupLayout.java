/*
 * Lays out a header tab. The first section whose id is the simple or default header id is taken
 * out of the section list and rendered on its own. Its summary presentation goes in a bold table,
 * unless the context hides it, and its other presentations follow in a separate table with a left
 * margin. The remaining sections are then laid out two columns wide. The list returned by
 * getSections has the header section removed from it.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.PresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.SectionDescriptor;
import com.ibm.team.workitem.common.internal.presentations.TabDescriptor;
import com.ibm.team.workitem.service.internal.preview.Info;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class HeaderMarkupLayout extends MarkupLayout {
    private static final String SIMPLE_HEADER_SECTION = "com.ibm.team.workitem.header.simple"; //$NON-NLS-1$

    private static final String DEFAULT_HEADER_SECTION = "com.ibm.team.workitem.header.default"; //$NON-NLS-1$

    @Override
    public void layout(TabDescriptor descriptor, Map<String, String> headDefinitions, Info context, StringBuilder buffer, IProgressMonitor monitor)
            throws TeamRepositoryException {
        List<SectionDescriptor> sections = getSections(descriptor);
        // get default section which has the special layout
        SectionDescriptor headerSection = null;
        // Only the first matching section is used; a second header section stays in the list and
        // is laid out as an ordinary section.
        for (SectionDescriptor section : sections) {
            if (SIMPLE_HEADER_SECTION.equals(section.getElementId()) || DEFAULT_HEADER_SECTION.equals(section.getElementId())) {
                headerSection = section;
                break;
            }
        }
        if (headerSection != null) {
            sections.remove(headerSection);
            // The presentations are copied into a new list, because the summary is removed from it
            // later and the list held in the presentation map must stay unchanged.
            List<AbstractPresentationDescriptor> presentations = new ArrayList<AbstractPresentationDescriptor>((Collection) getPresentationMap().get(
                    headerSection.getElementId()));

            renderHeaderSection(headDefinitions, context, buffer, monitor, presentations);
        }
        
        if (!sections.isEmpty()) {
            // Remaining sections use two columns and pass true as the sixth argument, unlike the
            // header tables, which use one column.
            layoutSections(sections, 2, headDefinitions, context, buffer, true, monitor);
        }
    }

    private void renderHeaderSection(Map<String, String> headDefinitions, Info context, StringBuilder buffer, IProgressMonitor monitor,
            List<AbstractPresentationDescriptor> presentations) throws TeamRepositoryException {
        // A null context means no print styling and no hidden summary.
        boolean isPrintContext = context != null ? context.isPrintContext : false;
        // Example: with web true, print false and mobile false, the summary is hidden; setting
        // either print or mobile to true shows it again.
        boolean hideSummary = context != null ? context.isWebContext && !isPrintContext && !context.isMobileContext : false;
        
        PresentationDescriptor descriptor = null;
        for (AbstractPresentationDescriptor presentation : presentations) {
            // The first PresentationDescriptor carrying the summary attribute's id is taken as the
            // summary.
            if ((Object) presentation instanceof PresentationDescriptor) {
                if (WorkItemAttributes.SUMMARY.getStringIdentifier().equals(presentation.getElementId())) {
                    descriptor = (PresentationDescriptor) (Object) presentation;
                    break;
                }
            }
        }
        if (descriptor != null) {
            // The summary is removed even when hidden, so it never appears in the second table
            // either.
            presentations.remove(descriptor);
        }

        if (descriptor != null && !hideSummary) {
            // The print context also sets a larger font and a tighter line height on the summary
            // table.
            if (isPrintContext) {
                buffer.append("<table style=\"font-weight: bold; font-size: 12pt; line-height: 1.1em;\">"); //$NON-NLS-1$
            }
            else {
                buffer.append("<table style=\"font-weight: bold;\">"); //$NON-NLS-1$
            }
            // layout summary (without label)
            layoutPresentations(Arrays.asList(new AbstractPresentationDescriptor[] { (AbstractPresentationDescriptor) (Object) descriptor }),
                    1, headDefinitions, context, false, buffer, monitor);
            buffer.append("</table>"); //$NON-NLS-1$
        }
        
        // This table is always written, even when no presentations are left, which gives an empty
        // table.
        buffer.append("<table style=\"margin-left: 4px;\">"); //$NON-NLS-1$
        layoutPresentations(presentations, 1, headDefinitions, context, false, buffer, monitor);
        buffer.append("</table>"); //$NON-NLS-1$

    }
}
