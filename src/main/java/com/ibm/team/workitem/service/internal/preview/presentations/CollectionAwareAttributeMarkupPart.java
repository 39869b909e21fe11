/*
 * Renders an attribute whose value may be a collection, handing each element to the subclass's
 * fillValueContent. Outside print context only the first five elements are visible; the rest go
 * into a hidden span that a 'more...' link reveals, and the link's inline script also hides the
 * link's own span. A non-collection value is rendered once through the same delegate. Permission
 * and not-found failures in the delegate become literal labels instead of propagating.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.service.internal.util.Literals;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CollectionAwareAttributeMarkupPart extends AttributeMarkupPart {

	/**
	 * Number of entries visible before collapsing. With 7 values, positions 0 to 4 show, and 5 and
	 * 6 go into the hidden span.
	 */
	private static final int MAX_ENTRIES_TO_SHOW = 5;
    private static final String LINE_SEPARATOR = "<br/>"; //$NON-NLS-1$
    private static final String ID = "CollectionAwareAttributeMarkupPart"; //$NON-NLS-1$
    

    public CollectionAwareAttributeMarkupPart() {
	} 
	
	@Override
	public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		Object value = getItem().getValue(getAttribute());
		if (value instanceof Collection<?>) {
			int counter = 0;
			boolean contentCollapsed = false;
			// The attribute identifier's text followed by ID, or ID alone. It names the hidden
			// span, and with the MoreLink suffix it names the link span, so both scripts must
			// build the same value.
			String id = getAttribute().getIdentifier() != null ? new StringBuilder(String.valueOf(getAttribute().getIdentifier())).append(ID).toString() : ID;
			Collection<?> values = (Collection<?>) value;
			for (Iterator<?> iterator = values.iterator(); iterator.hasNext();) {
				Object o = (Object) iterator.next();
				// The collapse markup is written once, just before the sixth element, and every
				// later element lands inside the hidden span. In print context everything stays
				// visible.
				if (!isPrintContext() && counter >= MAX_ENTRIES_TO_SHOW) {
					if (!contentCollapsed && id != null && id.length() > 0) {
						contentCollapsed = true;
						// expand the content when clicking on the 'more...'
						// link.
						String js1 = new StringBuilder("document.getElementById('").append(id).append("').style.display='inline';").toString(); //$NON-NLS-1$ //$NON-NLS-2$
						String js2 = new StringBuilder("document.getElementById('").append(id).append("MoreLink').style.display='none';").toString(); //$NON-NLS-1$ //$NON-NLS-2$
						builder.xml("<span id='").plain(id).plain("MoreLink").xml("'>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						builder.xml("<a class=\"yellow\" href=\"\" onClick=\"").plain(js1).plain(js2).xml(" return false;\">"); //$NON-NLS-1$ //$NON-NLS-2$
						builder.xml(NLS.bind("<img border=\"0\" src=\"{0}\" /> ", fChevronImageUri)); //$NON-NLS-1$
						builder.plain(Messages.getClientString("CollectionAwareAttributeMarkupPart.MORE")).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$
						builder.xml("</span>"); //$NON-NLS-1$
						builder.xml("<span id='").plain(id).xml("' style='display: none;'>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$	
					}
				}
				// A separator is added only when the delegate asks for one. False, including the
				// failure paths, keeps the next element inline.
				boolean inlineElement = internalFillValueContent(o, builder, monitor);
				if (inlineElement)
					builder.xml(LINE_SEPARATOR);
				counter++;
			}

			// Closes the hidden span opened at the sixth element. With five or fewer elements no
			// span was opened, so nothing is closed.
			if (contentCollapsed)
				builder.xml("</span>");
			return;
		} 
		internalFillValueContent(value, builder, monitor);
	}
	
    /**
     * Turns PermissionDeniedException and ItemNotFoundException into the no-permission or
     * not-found label and reports false. Any other TeamRepositoryException propagates to the
     * caller.
     */
    private boolean internalFillValueContent(Object value, MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        try {
            return fillValueContent(value, builder, monitor);
        } catch (PermissionDeniedException e) {
            builder.spacedLabel(Literals.getNoPermissionLiteral(null));
        } catch (ItemNotFoundException e) {
            builder.spacedLabel(Literals.getNotFoundLiteral(null));
        }
        return false;
    }
    
    /**
     * 
     * @param value {@link Object} value to fill.
     * @param builder the builder receiving the markup
     * @param monitor the progress monitor
     * @return true if a line separator should be added after the element, false if the following element continues inline
     * @throws TeamRepositoryException
     */
    protected abstract boolean fillValueContent(Object value, MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException;
}
