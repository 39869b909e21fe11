/*
 * Answers a request about the caller by turning the authenticated contributor into a user context
 * and wrapping it in a contributor resource. The contributor and item services are looked up from
 * the service framework on each call. The incoming context is not used, and getResourceFor returns
 * null for any handler id and item.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * Resource handler for "Who am I"
 */
public class WhoAmIResourceHandler extends AbstractService implements IResourceHandler {

	public static final String HANDLER_ID = "com.ibm.team.repository.resourceHandler.whoami"; //$NON-NLS-1$
	
	public IResource getResource(ResourceContext context) {
		IContributorService contributorService = (IContributorService)getService(IContributorService.class);
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		ResourceContext contributorContext = ContributorResourceHandler.createUserContext(getAuthenticatedContributor());
		return new ContributorResource(contributorContext, contributorService, itemService);
	}

	public IResource getResourceFor(String handlerId, Object item) {
		return null;
	}

}
