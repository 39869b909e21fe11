/*
 * Renders the estimate together with any corrected estimate. The estimate is formatted with the
 * inherited getDuration. The corrected-estimate attribute is then looked up in the item's project
 * area. When that attribute holds a Long other than -1, both texts are joined through the
 * localized correction message; otherwise only the estimate is shown.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.Identifier;

import org.eclipse.core.runtime.IProgressMonitor;

public class EstimateAttributeMarkupPart extends DurationAttributeMarkupPart {

    @Override
    public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        Object value = getNonNullAttributeValue(monitor);
        MarkupBuilder estimateBuilder = new MarkupBuilder();
        estimateBuilder.plain(getDuration(value));
        Identifier<IAttribute> attributeId = WorkItemAttributes.CORRECTED_ESTIMATE;
        String attributeIdVal = WorkItemAttributes.getAttributeId(attributeId);
        IAttribute correctedEstimateAttribute = getWorkItemCommon().findAttribute(getItem().getProjectArea(), attributeIdVal, monitor);
        // value is reused here and from now on holds the corrected estimate, not the original.
        value = getNonNullAttributeValue(correctedEstimateAttribute, monitor);
        
        // A non-Long value or -1 skips the correction message, so the estimate is shown alone.
        if (value instanceof Long && ((Long)value).longValue() != -1) {  
            MarkupBuilder durationBuilder = new MarkupBuilder();
            durationBuilder.plain(getDuration((Long) value));
            builder.spacedLabel(NLS.bind(Messages.getClientString("EstimateAttributeMarkupPart_ESTIMATE_CORRECTION"), estimateBuilder,
                    new Object[] { durationBuilder }));
        }
        else {
            builder.spacedLabel(estimateBuilder.toString());
        }
    }

}
