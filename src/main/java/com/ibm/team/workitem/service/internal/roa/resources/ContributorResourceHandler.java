/*
 * Creates contributor resources from a request context and converts contributor values into
 * resources for the registry. An existing ContributorResource is returned as is. A contributor
 * handle gets a context built from this handler's registered path and the handle, then goes
 * through the same creation path as a request.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class ContributorResourceHandler extends AbstractResourceHandler
		implements IResourceHandler {

	private static final String HANDLER_ID = "com.ibm.team.repository.resourceHandler.contributor";  //$NON-NLS-1$

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.roa.IResourceHandler#getResource(com.ibm.team.workitem.service.internal.roa.ResourceContext)
	 */
	@Override
	public IResource getResource(ResourceContext context) {
		return new ContributorResource(context, (IContributorService) getService(IContributorService.class), (IRepositoryItemService)getService(IRepositoryItemService.class));
	}

	@Override
	public boolean canHandle(Object value) {
		// Accepts exactly the two types that getResourceFor converts; for any other value
		// getResourceFor returns null.
		return value instanceof ContributorResource || value instanceof IContributorHandle;
	}

	@Override
	public IResource getResourceFor(Object value) {
		if (value instanceof ContributorResource) {
			return (ContributorResource) value;
		}
		if (value instanceof IContributorHandle) {
			IContributorHandle contributorHandle = (IContributorHandle) value;
			ResourceContext context= createItemContext(HANDLER_ID, contributorHandle);
			return getResource(context);
		}
		return null;
	}

}
