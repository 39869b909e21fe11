/*
 * Formats decimal values with the server label provider's text for the value, overriding the
 * number part's format.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;

public class DecimalAttributeMarkupPart extends NumberAttributeMarkupPart {
    
    @Override
    protected String format(Object value) throws TeamRepositoryException {
        return getServerLabelProvider().getText(value);
    }
    
}
