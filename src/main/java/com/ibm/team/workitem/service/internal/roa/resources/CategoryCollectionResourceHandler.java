/*
 * Builds CategoryCollectionResource instances for a given context, looking up the auditable and
 * query services from the service container on each call. canHandle and getResourceFor never claim
 * or convert a value, so this handler produces collections only through getResource.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class CategoryCollectionResourceHandler extends AbstractService implements IResourceHandler {

    public IResource getResource(ResourceContext context) {
        IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
        IQueryServer queryServer = (IQueryServer) getService(IQueryServer.class);
        return new CategoryCollectionResource(context, auditableServer, queryServer);
    }

    /**
     * Always false, so no value is ever converted by this handler.
     */
    public boolean canHandle(Object value) {
        return false;
    }

    public IResource getResourceFor(Object value) {
        return null;
    }

}
