/*
 * Renders a tags attribute as one comma-separated label.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public class TagsAttributeMarkupPart extends AttributeMarkupPart {


    @Override
    @SuppressWarnings("unchecked")
    public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        Object value = getNonNullAttributeValue(monitor);
        
        // Only Collection values are rendered; their elements are cast to strings unchecked, and
        // any other value writes nothing.
        if (value != null && value instanceof Collection) {
            Collection<String> tags = (Collection<String>)value;
            builder.spacedLabel(SeparatedStringList.toCommaSeparatedValue(tags));
        }
    }
}
