/*
 * Exposes one iteration item, loaded through ItemResource from the "id" path variable, with
 * "interval" as its attribute type.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

/**
 * A resource that represents a {@link IIteration} item.
 */
public class IterationResource extends ItemResource<IIteration> {

    public IterationResource(ResourceContext context, IRepositoryItemService itemService) {
        super(context, IIteration.ITEM_TYPE, "interval", itemService); //$NON-NLS-1$
    }

    /**
     * Triggers the lazy fetch, so a missing or wrongly typed iteration surfaces here as an
     * exception.
     */
    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return findItem().getLabel();
    }

}
