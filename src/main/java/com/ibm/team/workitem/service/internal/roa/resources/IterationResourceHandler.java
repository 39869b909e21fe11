/*
 * Creates iteration resources either from a request context or from an existing object: an
 * IterationResource is returned as is, and an iteration handle is turned into an item context
 * under this handler's id and then resolved like a request.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

/**
 * Factory for {@link IterationResource}
 */
public class IterationResourceHandler extends AbstractResourceHandler implements IResourceHandler {

    /**
     * Id passed to createItemContext when a context is built for an iteration handle.
     */
    private static final String HANDLER_ID = "com.ibm.team.process.resourceHandler.iteration";

    @Override
    public IResource getResource(ResourceContext context) {
        return new IterationResource(context, getService(IRepositoryItemService.class));
    }

    @Override
    public boolean canHandle(Object value) {
        // Accepts exactly the two types that getResourceFor converts; any other value makes
        // getResourceFor return null.
        return value instanceof IterationResource || value instanceof IIterationHandle;
    }

    @Override
    public IResource getResourceFor(Object value) {
        if (value instanceof IterationResource) {
            IterationResource resource= (IterationResource)value;
            return resource;
        } else if (value instanceof IIterationHandle) {
            IIterationHandle iterationHandle= (IIterationHandle)value;
            ResourceContext context= createItemContext(HANDLER_ID, iterationHandle);
            return getResource(context);
        }
        return null;
    }

}
