/*
 * Resource handler that builds a team area collection resource for each request context. It wires
 * in the auditable, query and contributor services, which it looks up from the service framework.
 * It does not map items back to resources.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * The handler for the TeamAreaCollectionResource.
 */
public class TeamAreaCollectionResourceHandler extends AbstractService implements IResourceHandler {

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceHandler#getResource(com.ibm.team.workitem.service.internal.oslc.ResourceContext)
	 */
	@Override
	public IResource getResource(ResourceContext context) {
		// The unrestricted constructor is used, so the collection's children come from the
		// superclass query rather than from an ownership hierarchy list.
		return new TeamAreaCollectionResource(context, getAuditableServer(), getQueryServer(), getContributorService());
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceHandler#getResourceFor(java.lang.String, java.lang.Object)
	 */
	@Override
	public IResource getResourceFor(String type, Object value) {
		// No reverse mapping is offered; any type and value yield null.
		return null;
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
