/*
 * Resource handler that creates a category collection resource for each resource context, fetching
 * the auditable, query and contributor services on each call.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class CategoryCollectionResourceHandler extends AbstractService implements IResourceHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceHandler#getResource(com.ibm.team.workitem.service.internal.oslc.ResourceContext)
	 */
	public IResource getResource(ResourceContext context) {
		return new CategoryCollectionResource(context, getAuditableServer(), getQueryServer(), getContributorService());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceHandler#getResourceFor(java.lang.String, java.lang.Object)
	 */
	public IResource getResourceFor(String type, Object value) {
		// Objects are not mapped back to category collections; this returns null.
		return null;
	}

	/**
	 * Each service is fetched through getService whenever a resource is built, rather than being
	 * held in a field.
	 */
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
