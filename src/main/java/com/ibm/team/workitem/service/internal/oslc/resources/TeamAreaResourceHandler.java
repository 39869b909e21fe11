/*
 * Resource handler that creates a team area resource for each request context. It supplies the
 * repository item, auditable, query and contributor services, which it looks up from the service
 * framework. It can also build the resource for a given team area handle by first creating an item
 * context under this handler's id.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

/**
 * Represents the team area resource handler.
 */
public class TeamAreaResourceHandler extends AbstractService implements IResourceHandler {

	/**
	 * Handler id passed to createItemContext, so contexts built in getResourceFor are tied to this
	 * handler.
	 */
	private static final String HANDLER_ID = "com.ibm.team.process.resourceHandler.teamarea"; //$NON-NLS-1$

	/**
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceHandler#getResource(com.ibm.team.workitem.service.internal.oslc.ResourceContext)
	 */
	@Override
	public IResource getResource(ResourceContext context) {
		// Services are looked up anew for each resource created.
		return new TeamAreaResource(context, getRepositoryItemService(), getAuditableServer(), getQueryServer(), getContributorService());
	}

	@Override
	public IResource getResourceFor(String path, Object representation) {
		// Only team area handles are recognised; anything else, including null, gives null.
		if (representation instanceof ITeamAreaHandle) {
			ITeamAreaHandle teamArea = (ITeamAreaHandle) representation;
			ResourceContext context = ResourceUtils.createItemContext(HANDLER_ID, teamArea);
			return getResource(context);
		}
		return null;
	}

	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	private IAuditableServer getAuditableServer() {
		return (IAuditableServer) getService(IAuditableServer.class);
	}

	private IQueryServer getQueryServer() {
		return (IQueryServer) getService(IQueryServer.class);
	}

	private IContributorService getContributorService() {
		return (IContributorService) getService(IContributorService.class);
	}
}
