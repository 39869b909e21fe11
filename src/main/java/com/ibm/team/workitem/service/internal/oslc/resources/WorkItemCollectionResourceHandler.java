package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.util.Collection;

/**
 * Resource handler for work item collections.
 */
public class WorkItemCollectionResourceHandler extends AbstractService
    implements IResourceHandler {

    /**
     * Create a collection for a work item context.
     */
    @Override
    public IResource getResource(ResourceContext context) {
        // A new collection resource is built for each context. The services are looked up on each
        // call rather than held in fields.
        return new WorkItemCollectionResource(context, getAuditableServer(), getQueryServer(),
                getContributorService());
    }

    /**
     * Create a resource for the specified resource type.
     * 
     * @param type the type of the resource
     * @param value the resource value
     * @return the resource or <code>null</code> if the value and type are inappropriate
     */
    @Override
    public IResource getResourceFor(String type, Object value) {
        // Only Collection values of type "workItem" or "workItemList" are wrapped. The result is a
        // plain ItemCollectionResource with a null context, so it has no path-bound project area
        // or type. Any other type or value gives null, meaning this handler does not apply.
        if (("workItem".equals(type) || "workItemList".equals(type)) && value instanceof Collection<?>) {
            return new ItemCollectionResource(null, IWorkItem.ITEM_TYPE, type, Messages
                    .getClientString("WorkItemCollectionResource.TITLE_WORKITEMS"),
                    (Collection) value, getAuditableServer(), getQueryServer(),
                    getContributorService());
        } else {
            return null;
        }
    }

    /**
     * @return auditable server
     */
    private IAuditableServer getAuditableServer() {
        return (IAuditableServer) getService(IAuditableServer.class);
    }

    /**
     * @return query server
     */
    private IQueryServer getQueryServer() {
        return (IQueryServer) getService(IQueryServer.class);
    }

    /**
     * @return the contributor service
     */
    private IContributorService getContributorService() {
        return (IContributorService) getService(IContributorService.class);
    }

}
