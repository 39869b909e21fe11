package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * Work item collection shape resource handler.
 */
public class WorkItemCollectionShapeResourceHandler extends AbstractService
    implements IResourceHandler {

    @Override
    public IResource getResource(ResourceContext resourceContext) {
        IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
        // Each context gets a new shape resource bound to the request's repository URL. That URL
        // is the base for the absolute URI of the described collection.
        return new WorkItemCollectionShapeResource(resourceContext, workItemServer, getRequestRepositoryURL());
    }

    /**
     * Return the resource for the type and value.
     */
    @Override
    public IResource getResourceFor(String type, Object value) {
        // No work item collection shapes for values.
        return null;
    }

}
