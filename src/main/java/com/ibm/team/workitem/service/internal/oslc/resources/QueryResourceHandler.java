/*
 * Service that builds query resources, either for a given context or for a query descriptor
 * handle, which it first turns into an item context under this handler's id. Each resource gets
 * the repository item, auditable, query and contributor services fetched fresh from the service
 * framework.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

/**
 * The {@link IResourceHandler} for a {@link QueryResource}.
 *
 */
public class QueryResourceHandler extends AbstractService implements IResourceHandler {
	
	/**
	 * Handler id under which contexts for query handles are created in getResourceFor.
	 */
	private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.query"; //$NON-NLS-1$

	public IResource getResource(ResourceContext context) {
		return new QueryResource(context, 
				(IRepositoryItemService)getService(IRepositoryItemService.class),
				(IAuditableServer)getService(IAuditableServer.class),
				(IQueryServer)getService(IQueryServer.class),
				(IContributorService)getService(IContributorService.class));
	}

	public IResource getResourceFor(String compatibleDomain, Object oslcResourceHandle) {
		// Only query descriptor handles are mapped; the domain argument is ignored, and any other
		// object, including null, yields null.
		if (oslcResourceHandle instanceof IQueryDescriptorHandle) {
			IQueryDescriptorHandle queryHandle = (IQueryDescriptorHandle)oslcResourceHandle;
			ResourceContext context = ResourceUtils.createItemContext(HANDLER_ID, queryHandle);
			return getResource(context);
		}
		
		return null;
	}

}
