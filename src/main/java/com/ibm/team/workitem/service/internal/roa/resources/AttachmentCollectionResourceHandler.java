/*
 * Registered handler that produces the general attachment collection for a request path. The
 * resource it creates has no work item, so it lists through a query and can create attachments.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

/**
 * Resource provider for {@link AttachmentCollectionResource}.
 */

public class AttachmentCollectionResourceHandler extends AbstractService implements IResourceHandler {

    @Override
    public IResource getResource(ResourceContext context) {
        IWorkItemServer workItemServer = getService(IWorkItemServer.class);
        IQueryServer queryServer = getService(IQueryServer.class);
        return new AttachmentCollectionResource(context, workItemServer, queryServer);
    }

    /**
     * Only existing AttachmentCollectionResource instances are claimed, and getResourceFor returns
     * them unchanged; no domain object maps to this collection.
     */
    @Override
    public boolean canHandle(Object value) {
        return value instanceof AttachmentCollectionResource;
    }

    @Override
    public IResource getResourceFor(Object value) {
        if (value instanceof AttachmentCollectionResource) {
            AttachmentCollectionResource resource = (AttachmentCollectionResource) value;
            return resource;
        }
        return null;
    }
}
