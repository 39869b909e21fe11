/*
 * OSLC resource for a single iteration, using the "interval" attribute type. Its title is the
 * iteration's label, and it derives the project area attribute itself while leaving all other
 * attributes to the inherited handling.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class IterationResource extends ItemResource<IIteration> {

    public IterationResource(ResourceContext context, IRepositoryItemService itemService) {
        super(context, IIteration.ITEM_TYPE, "interval", itemService); //$NON-NLS-1$
    }

    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return findItem().getLabel();  
    }
    
    /**
     * Only the "projectArea" attribute is computed here: the iteration's development line is
     * fetched completely through the item service and its project area is returned. Every other
     * identifier goes to the superclass. Each call makes one extra repository fetch and does not
     * cache the result.
     */
    protected Object getCustomValue(IAttributeDescriptor attributeDescriptor) throws TeamRepositoryException, BadRequestException {
        if ("projectArea".equals(attributeDescriptor.getInternalIdentifier())) { //$NON-NLS-1$
            IIteration iteration = findItem();
             IDevelopmentLineHandle developmentLineHandle = (IDevelopmentLineHandle) iteration.getDevelopmentLine();
             IDevelopmentLine developmentLine = (IDevelopmentLine) getItemService().fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
             return developmentLine.getProjectArea();
        } else {
            return super.getCustomValue(attributeDescriptor);
        }
    }
}
