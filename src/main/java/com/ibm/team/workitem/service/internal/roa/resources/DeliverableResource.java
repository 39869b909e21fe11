/*
 * Represents a single deliverable item that ItemResource locates from the request path through the
 * repository item service. Its title is the fetched deliverable's name.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class DeliverableResource extends ItemResource<IDeliverable> {

	public DeliverableResource(ResourceContext context, IRepositoryItemService itemService) {
		super(context, IDeliverable.ITEM_TYPE, "deliverable", itemService); //$NON-NLS-1$
	}
	
	@Override
	public String getTitle() throws TeamRepositoryException,
			BadRequestException {
		return findItem().getName();
	}

}
