/*
 * Builds CategoryResource instances for the OSLC resource framework, fetching every service
 * dependency from the AbstractService container each time a resource is made. getResourceFor
 * accepts only category handles: it wraps the handle in an item context tagged with HANDLER_ID and
 * delegates to getResource, while any other object yields null so another handler can be tried.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

public class CategoryResourceHandler extends AbstractService implements IResourceHandler
{
	/**
	 * Stored in each item context built here, tying the context to this handler.
	 */
	private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.category"; //$NON-NLS-1$

	/**
	 * No caching happens here; each call looks up all six services again and returns a new
	 * resource.
	 */
	public IResource getResource(ResourceContext context)
	{
		return new CategoryResource(context, getProcessServerService(), getRepositoryItemService(), getWorkItemServer(), getAuditableServer(), getQueryServer(), getContributorService());
	}

	public IResource getResourceFor(String resourceType, Object resource)
	{
		// Objects that are not category handles, including null, fail this test and return null.
		if (resource instanceof ICategoryHandle)
		{
			ICategoryHandle category = (ICategoryHandle) resource;
			ResourceContext context = ResourceUtils.createItemContext(HANDLER_ID, category);
			return getResource(context);
		}
		return null;
	}

	/**
	 * The private getters below cast getService results to the requested interface.
	 */
	private IRepositoryItemService getRepositoryItemService()
	{
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	private IWorkItemServer getWorkItemServer()
	{
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}

	private IAuditableServer getAuditableServer()
	{
		return (IAuditableServer) getService(IAuditableServer.class);
	}

	private IQueryServer getQueryServer()
	{
		return (IQueryServer) getService(IQueryServer.class);
	}

	private IContributorService getContributorService()
	{
		return (IContributorService) getService(IContributorService.class);
	}

	private IProcessServerService getProcessServerService()
	{
		return (IProcessServerService) getService(IProcessServerService.class);
	}
}
