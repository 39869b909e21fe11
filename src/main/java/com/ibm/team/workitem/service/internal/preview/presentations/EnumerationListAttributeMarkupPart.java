/*
 * Renders one element of a list-valued enumeration attribute for the collection-aware base class.
 * Identifier elements go through fillLiteral and its result is returned; other non-null elements
 * become a spaced label.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.Identifier;

import org.eclipse.core.runtime.IProgressMonitor;

public class EnumerationListAttributeMarkupPart extends CollectionAwareAttributeMarkupPart {

    @Override
    protected boolean fillValueContent(Object value, MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        if (value instanceof Identifier) {
            return fillLiteral(builder, (Identifier) value, monitor);
        }
        else if (value != null) {
            builder.spacedLabel(value.toString());
        }
        // Non-Identifier elements always report false, and a null element writes nothing.
        return false;
    }

}
