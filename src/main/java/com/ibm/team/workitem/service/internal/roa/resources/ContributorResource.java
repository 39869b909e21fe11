/*
 * Represents one contributor item, which the path can address either by UUID or by user id. It
 * adds a photo child attribute on top of the generic item attributes. User ids are resolved
 * through the contributor service, UUIDs through ItemResource, and the title is the contributor's
 * name.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.rest.RestUtils;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;

public class ContributorResource extends ItemResource<IContributor> {

	private final IContributorService fContributorService;

	public ContributorResource(ResourceContext context, IContributorService contributorService, IRepositoryItemService itemService) {
		super(context, IContributor.ITEM_TYPE, "contributor", itemService);  //$NON-NLS-1$
		fContributorService= contributorService;
	}

	@Override
	public IAuditableHandle getItemHandle() throws TeamRepositoryException,
			BadRequestException {
		String pathParameter= getPathParameter();
		// A path segment that is not a UUID is treated as a user id and resolved by the
		// contributor service; UUID segments use the inherited handle lookup.
		if (!RestUtils.isUUID(pathParameter)) {
			return fContributorService.fetchContributorByUserId(pathParameter);
		}
		return super.getItemHandle();
	}

	@Override
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// The photo is held on the separate contributor details item. That item needs a second,
		// complete fetch before the registry can turn its photo into a resource.
		if ("photo".equals(attributeResource.getIdentifier())) { //$NON-NLS-1$
			IContributor contributor = findItem();
			if (contributor.getDetails() != null) {
				IContributorDetails details = (IContributorDetails) getItemService().fetchItem(contributor.getDetails(), IRepositoryItemService.COMPLETE);
				return ResourceHandlerRegistry.getInstance().getResource(details.getPhoto());
			} else {
				return null; // no photo configured
			}
		} 
		return super.getChildResource(attributeResource, parameters);
	}
	
	@Override
	public String getTitle() throws TeamRepositoryException,
			BadRequestException {
		return findItem().getName();
	}

}
