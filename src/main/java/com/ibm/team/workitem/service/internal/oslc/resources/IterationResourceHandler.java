/*
 * Builds iteration resources for the OSLC resource framework. getResource wraps a context in an
 * IterationResource backed by the repository item service that this service looks up.
 * getResourceFor turns an iteration handle into an item context tagged with HANDLER_ID and then
 * goes through getResource, so both paths build resources the same way.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

public class IterationResourceHandler extends AbstractService implements IResourceHandler {

    /**
     * Handler id stamped on contexts that getResourceFor builds from handles.
     */
    private static final String HANDLER_ID = "com.ibm.team.process.resourceHandler.iteration"; //$NON-NLS-1$

    public IterationResourceHandler() {
    }

    @Override
    public IResource getResource(ResourceContext context) {
        return new IterationResource(context, getService(IRepositoryItemService.class));
    }

    @Override
    public IResource getResourceFor(String type, Object linkedTo) {
        // Any other linked object, including null, yields null so the caller can look elsewhere.
        if (linkedTo instanceof IIterationHandle) {
            IIterationHandle handle = (IIterationHandle) linkedTo;
            ResourceContext context = ResourceUtils.createItemContext(HANDLER_ID, handle);
            return getResource(context);
        }
        return null;
    }

}
