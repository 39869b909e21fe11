package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;

/**
 * Represents the collection of all team areas or the collection of all team areas that exist in a specified ownership hierarchy. By default,
 * the Resource represents the collection of all team areas in all projects / project areas. If created with {@link
 * #TeamAreaCollectionResource(ResourceContext, List, IAuditableServer, IQueryServer, IContributorService)}, the response is restricted to
 * resources of team areas that belong to an ownership hierarchy.
 */
public class TeamAreaCollectionResource extends ItemCollectionResource {

	// Team areas of this collection are retrieved from repository by a query 
	// or from the optional ownership hierarchy an empty list means: no team areas are returned.
	private final List<ITeamAreaHandle> fTeamAreaHandles;

	/**
	 * Creates a team areas collection resource that initially represents all team areas.
	 */
	public TeamAreaCollectionResource(ResourceContext context, IAuditableServer teamAreaServer, IQueryServer iQueryServer,
			IContributorService iContributorService) {
		// The unrestricted form leaves fTeamAreaHandles null, which getChildResources reads as
		// "query all team areas".
		super(context, ITeamArea.ITEM_TYPE, "teamArea", Messages.getClientString("TeamAreaCollectionResource.TITLE_TEAM_AREAS"), teamAreaServer, iQueryServer, iContributorService); //$NON-NLS-1$ //$NON-NLS-2$

		// as no hierarchy is specified, there are no restrictions:
		fTeamAreaHandles = null;
	}

	/**
	 * Creates a team areas collection resource that initially represents all team areas of the specified ownership hierarchy.
	 * 
	 * @param teamAreaHandles
	 *            a list of team area handles that ultimately need to have been retrieved through an ownership hierarchy query.
	 */
	public TeamAreaCollectionResource(ResourceContext context, List<ITeamAreaHandle> teamAreaHandles, IAuditableServer teamAreaServer,
			IQueryServer iQueryServer, IContributorService iContributorService) {
		// Null is rejected because null is reserved for the unrestricted form; an empty list gives
		// an empty collection instead.
		super(context, ITeamArea.ITEM_TYPE, "teamArea", Messages.getClientString("TeamAreaCollectionResource.TITLE_TEAM_AREAS"), teamAreaServer, iQueryServer, iContributorService); //$NON-NLS-1$ //$NON-NLS-2$
		Assert.isNotNull(teamAreaHandles);
		fTeamAreaHandles = teamAreaHandles;
	}

	/**
	 * If no ownership hierarchy is specified, this method is equivalent to the super method call. Otherwise, the restricted list of team
	 * areas is considered.
	 */
	@Override
	public ICollectionResult getChildResources(RequestParameters requestParms) throws TeamRepositoryException, BadRequestException {

		// If no ownership hierarchy is specified, we just use the super implementation:
		if (fTeamAreaHandles == null)
			return super.getChildResources(requestParms);

		// otherwise we use the specified ownership hierarchy, which by itself
		// was already filtered:
		ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();

		// Keeps the order of the given handles, and each child is created through the "teamArea"
		// handler. Request parameters are ignored here, so no paging or filtering is applied to
		// the restricted list.
		List<IResource> resources = new ArrayList<IResource>();
		for (ITeamAreaHandle teamAreaHandle : fTeamAreaHandles) 
			resources.add(registry.getResource("teamArea", teamAreaHandle)); //$NON-NLS-1$
		
		return new CollectionResult(resources);
	}

}
