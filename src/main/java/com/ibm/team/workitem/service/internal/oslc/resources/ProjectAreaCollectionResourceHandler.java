/*
 * Service that creates the project area collection resource for a given context, passing in the
 * auditable, query and contributor services it obtains from the service framework.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class ProjectAreaCollectionResourceHandler extends AbstractService implements IResourceHandler {
	
	public IResource getResource(ResourceContext context) {
		return new ProjectAreaCollectionResource(context, getAuditableServer(), getQueryServer(), getContributorService());
	}

	/**
	 * No domain object maps to this collection, so lookup by object always returns null.
	 */
	public IResource getResourceFor(String domainName, Object oslcResource) {
		return null;
	}

	/**
	 * Each getter looks its service up on every call, so each new collection resource gets the
	 * services current at its creation.
	 */
	private IAuditableServer getAuditableServer() { return (IAuditableServer)getService(IAuditableServer.class); }
	private IQueryServer getQueryServer() { return (IQueryServer)getService(IQueryServer.class); }
	private IContributorService getContributorService() { return (IContributorService)getService(IContributorService.class); }

}
