/*
 * Renders a duration attribute as a spaced label, and subclasses reuse its getDuration to turn a
 * value into text. A Long is wrapped in a Duration and formatted with hours as the largest output
 * unit, an unspecified duration gives an empty label, and any other value is shown by its toString
 * text.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.DurationFormat;

import org.eclipse.core.runtime.IProgressMonitor;

public class DurationAttributeMarkupPart extends AttributeMarkupPart {
    
    private final DurationFormat fFormat = new DurationFormat();

    @Override
    public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        Object value = getNonNullAttributeValue(monitor);
        builder.spacedLabel(getDuration(value));
    }

    protected String getDuration(Object value) {
        if (value instanceof Long) {
            Long lValue = (Long)value;
            Duration duration = new Duration(lValue);
            if (duration.isSpecified()) {
                // The shared formatter is set up here, right before each format call.
                fFormat.setUpperBoundOutputUnit(DurationFormat.Units.Hours);
                return fFormat.format(duration);
            }
            return "";
        }
        return value.toString();
    }

}
