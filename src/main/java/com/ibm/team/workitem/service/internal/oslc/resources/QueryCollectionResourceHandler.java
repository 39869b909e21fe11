/*
 * Service that creates the query collection resource for a context, handing it auditable, query
 * and contributor services fetched from the service framework.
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
 * The {@link IResourceHandler} for a {@link QueryCollectionResource}.
 *
 */
public class QueryCollectionResourceHandler extends AbstractService implements IResourceHandler {

	public IResource getResource(ResourceContext context) {
		return new QueryCollectionResource(context, getAuditableServer(), getQueryServer(), getContributorService());
	}

	/**
	 * No domain object maps to the query collection, so lookup by object always returns null.
	 */
	public IResource getResourceFor(String domainName, Object oslcResource) {
		return null;
	}

	/**
	 * Each getter fetches its service anew on every call.
	 */
	private IAuditableServer getAuditableServer() { return (IAuditableServer)getService(IAuditableServer.class); }
	private IQueryServer getQueryServer() { return (IQueryServer)getService(IQueryServer.class); }
	private IContributorService getContributorService() { return (IContributorService)getService(IContributorService.class); }

}
