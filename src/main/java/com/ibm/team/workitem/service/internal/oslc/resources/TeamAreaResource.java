/*
 * Exposes a single team area as a resource. Its title is the team area's name, and its members and
 * administrators attributes become contributor collection resources. Other attribute requests fall
 * through to the generic item resource behaviour. The three services held here are passed on
 * unchanged to each contributor collection it builds.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.util.Arrays;

/**
 * Represents a single team area.
 */
public class TeamAreaResource extends ItemResource<ITeamArea> {

	/**
	 * Held only to be handed to ContributorCollectionResource instances; the superclass receives
	 * just the item service.
	 */
	private final IAuditableServer fAuditableServer;
	private final IQueryServer fQueryServer;
	private final IContributorService fContributorService;

	/**
	 * Creates a new resource entry point.
	 */
	public TeamAreaResource(ResourceContext context, IRepositoryItemService itemService, IAuditableServer teamAreaServer,
			IQueryServer iQueryServer, IContributorService iContributorService) {
		super(context, ITeamArea.ITEM_TYPE, "teamArea", itemService); //$NON-NLS-1$
		
		fAuditableServer = teamAreaServer;
		fQueryServer = iQueryServer;
		fContributorService = iContributorService;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.resources.ItemResource#getChildResource(com.ibm.team.workitem.service.internal.oslc.IAttributeResource, com.ibm.team.workitem.service.internal.oslc.RequestParameters)
	 */
	@Override
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters requestParms)
			throws TeamRepositoryException, BadRequestException {
		// Matches on the attribute's public identifier; for "members" the team area is fetched
		// with findItem and its member handles become the child collection.
		if ("members".equals(attributeResource.getDescriptor().getPublicIdentifier())) //$NON-NLS-1$
			return createContributorCollectionResource(attributeResource, findItem().getMembers());
		// Same path for "administrators", using the administrator handles instead.
		if ("administrators".equals(attributeResource.getDescriptor().getPublicIdentifier())) //$NON-NLS-1$
			return createContributorCollectionResource(attributeResource, findItem().getAdministrators());

		return super.getChildResource(attributeResource, requestParms);
	}

	private IResource createContributorCollectionResource(IAttributeResource attributeResource, IContributorHandle[] members)
		throws TeamRepositoryException, BadRequestException {
		// The child context is derived from this resource's context plus the attribute's reference
		// name.
		ResourceContext context = getContext().createChildContext(attributeResource.getDescriptor().getReferenceName());
		// Arrays.asList gives a fixed-size list view of the handle array; an empty array yields an
		// empty contributor collection.
		return new ContributorCollectionResource(context, Arrays.asList(members), fAuditableServer, fQueryServer, fContributorService);
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return findItem().getName();
	}
}
