/*
 * Collection resource for deliverable items. It is configured with the deliverable item type, the
 * localized deliverables title, and the services that ItemCollectionResource uses for listing and
 * creation.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class DeliverableCollectionResource extends ItemCollectionResource {

	public DeliverableCollectionResource(ResourceContext context,
			IAuditableCommon completionService, IQueryCommon queryService) {
		super(context, IDeliverable.ITEM_TYPE, "deliverable", 
				Messages.getClientString("DeliverableCollectionResource.TITLE_DELIVERABLES"), //$NON-NLS-1$
				completionService, queryService);
	}
	

	/**
	 * Creation is left entirely to ItemCollectionResource, with both parameters, including whether
	 * to store, passed through unchanged.
	 */
	@Override
	public IResource createResource(RequestParameters parameters, boolean store)
			throws TeamRepositoryException, BadRequestException  {

		return super.createResource(parameters, store);
	}
}
