/*
 * Creates deliverable resources from a request context or from a deliverable value. An existing
 * DeliverableResource passes through unchanged. A deliverable handle is given a context from this
 * handler's registered path before the same creation path runs, and anything else yields null.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class DeliverableResourceHandler extends AbstractResourceHandler
		implements IResourceHandler {

	private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.deliverable";  //$NON-NLS-1$

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.roa.IResourceHandler#getResource(com.ibm.team.workitem.service.internal.roa.ResourceContext)
	 */
	@Override
	public IResource getResource(ResourceContext context) {
		return new DeliverableResource(context,
				(IRepositoryItemService)getService(IRepositoryItemService.class));
	}

	@Override
	public boolean canHandle(Object value) {
		// Kept in step with getResourceFor, which converts exactly these two types.
		return value instanceof DeliverableResource || value instanceof IDeliverableHandle;
	}

	@Override
	public IResource getResourceFor(Object value) {
		if (value instanceof DeliverableResource) {
			return (DeliverableResource) value;
		}
		if (value instanceof IDeliverableHandle) {
			IDeliverableHandle deliverableHandle = (IDeliverableHandle) value;
			ResourceContext context= createItemContext(HANDLER_ID, deliverableHandle);
			return getResource(context);
		}
		return null;
	}

}
