/*
 * Service that builds project area resources, either for a given resource context or for a project
 * area handle passed in from elsewhere. Both paths end in getResource, which supplies the
 * repository item, content, auditable, query and contributor services fetched from the service
 * framework.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

/**
 * The {@link IResourceHandler} for a {@link ProjectAreaResource}.
 *
 */
public class ProjectAreaResourceHandler extends AbstractService implements IResourceHandler {
	
	/**
	 * Handler id passed to ResourceUtils.createItemContext, so a handle's context is built under
	 * this id.
	 */
	private static final String HANDLER_ID = "com.ibm.team.process.resourceHandler.project"; //$NON-NLS-1$
	
	@Override
	public IResource getResource(ResourceContext context) {
		return new ProjectAreaResource(context, getRepositoryItemService(), getContentService(),
				getAuditableServer(), getQueryServer(), getContributorService());
	}

	@Override
	public IResource getResourceFor(String compatibleDomain, Object oslcResourceHandle) {
		// Only project area handles are mapped; the domain argument is not consulted, and any
		// other object, including null, yields null.
		if (oslcResourceHandle instanceof IProjectAreaHandle) {
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)oslcResourceHandle;
			ResourceContext context = ResourceUtils.createItemContext(HANDLER_ID, projectAreaHandle);
			return getResource(context);
		}
		
		return null;
	}

	/**
	 * Services are looked up anew on each call rather than cached in fields.
	 */
	private IRepositoryItemService getRepositoryItemService() { return (IRepositoryItemService)getService(IRepositoryItemService.class); }
	private IContentService getContentService() { return (IContentService)getService(IContentService.class); }
	private IAuditableServer getAuditableServer() { return (IAuditableServer)getService(IAuditableServer.class); }
	private IQueryServer getQueryServer() { return (IQueryServer)getService(IQueryServer.class); }
	private IContributorService getContributorService() { return (IContributorService)getService(IContributorService.class); }
	
}
