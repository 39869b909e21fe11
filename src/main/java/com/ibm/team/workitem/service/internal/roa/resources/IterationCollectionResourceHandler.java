/*
 * Builds iteration collection resources from a request context, looking up the auditable and query
 * services on each call. It claims no objects: canHandle is always false and getResourceFor
 * returns null, so it serves only lookups by context.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

/**
 * Factory for a {@link IterationCollectionResource}
 */
public class IterationCollectionResourceHandler extends AbstractService implements IResourceHandler {

    /**
     * A new resource is created for each call; nothing is cached here.
     */
    @Override
    public IResource getResource(ResourceContext context) {
        IAuditableServer auditableServer= getService(IAuditableServer.class);
        IQueryServer queryServer= getService(IQueryServer.class);
        return new IterationCollectionResource(context, auditableServer, queryServer);
    }

    @Override
    public boolean canHandle(Object value) {
        return false;
    }

    @Override
    public IResource getResourceFor(Object value) {
        return null;
    }
}
