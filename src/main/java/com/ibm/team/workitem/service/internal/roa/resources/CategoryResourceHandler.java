/*
 * Creates CategoryResource instances and converts category handles into them. getResource wires in
 * the work item and repository item services. getResourceFor returns an existing CategoryResource
 * unchanged, or builds an item context from a handle under HANDLER_ID and then goes through
 * getResource. canHandle accepts the same two types that getResourceFor converts.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class CategoryResourceHandler extends AbstractResourceHandler implements IResourceHandler {

    private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.category"; //$NON-NLS-1$

    public IResource getResource(ResourceContext context) {
        // The service registered as IWorkItemServer is cast to IWorkItemCommon for the resource.
        return new CategoryResource(context, (IWorkItemCommon) getService(IWorkItemServer.class),
                (IRepositoryItemService) getService(IRepositoryItemService.class));
    }

    public boolean canHandle(Object value) {
        if (value instanceof CategoryResource || value instanceof ICategoryHandle) {
            return true;
        }
        return false;
    }

    public IResource getResourceFor(Object value) {
        if (value instanceof CategoryResource) {
            CategoryResource resource = (CategoryResource) value;
            return resource;
        } else if (value instanceof ICategoryHandle) {
            ICategoryHandle categoryHandle = (ICategoryHandle) value;
            // The handle is turned into a context for the path registered under HANDLER_ID, and
            // the resource then resolves the item from that context.
            ResourceContext context = createItemContext(HANDLER_ID, categoryHandle);
            return getResource(context);
        }
        return null;
    }

}
