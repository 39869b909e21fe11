/*
 * Lists team areas as a collection resource with a localized title. Built with the auditable and
 * query services, it leaves the child list to ItemCollectionResource; built with an explicit list
 * of team area handles, it passes null services and instead turns each handle into a resource
 * through the handler registry, in list order.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public class TeamAreaCollectionResource extends ItemCollectionResource {

	/**
	 * Null selects the service-backed listing; otherwise these are the fixed handles to expose,
	 * kept as the given list without copying.
	 */
	private final List<ITeamAreaHandle> fTeamAreaHandles;


	public TeamAreaCollectionResource(ResourceContext context, IAuditableCommon auditableCommon, IQueryCommon queryCommon)
	{
		super(context, ITeamArea.ITEM_TYPE, "teamArea", Messages.getClientString("TeamAreaCollectionResource.TITLE_TEAM_AREAS"), auditableCommon, queryCommon); //$NON-NLS-1$ //$NON-NLS-2$

		fTeamAreaHandles = null;
	}

	public TeamAreaCollectionResource(ResourceContext context, List<ITeamAreaHandle> teamAreaHandles) {
		super(context, ITeamArea.ITEM_TYPE, "teamArea", Messages.getClientString("TeamAreaCollectionResource.TITLE_TEAM_AREAS"), null, null); //$NON-NLS-1$ //$NON-NLS-2$

		// A null list would be mistaken for the service-backed mode, so it is rejected here.
		Assert.isNotNull(teamAreaHandles);
		fTeamAreaHandles = teamAreaHandles;
	}

	@Override
	public List<IResource> getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		if (fTeamAreaHandles == null) {
			return super.getChildResources(parameters);
		}

		ResourceHandlerRegistry resourceHandlerRegistry = ResourceHandlerRegistry.getInstance();
		List<IResource> resources = new ArrayList<IResource>();
		for (ITeamAreaHandle teamAreaHandle : fTeamAreaHandles) {
			// Duplicate handles yield one resource each; the registry chooses the handler for
			// every handle.
			resources.add(resourceHandlerRegistry.getResource(teamAreaHandle));
		}
		return resources;
	}
}
