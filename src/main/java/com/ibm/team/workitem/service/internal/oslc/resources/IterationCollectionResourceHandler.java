/*
 * Resource handler that creates a new iteration collection resource for each request context. It
 * supplies the auditable, query and contributor services, looking each one up through
 * AbstractService.getService at the moment the resource is built.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class IterationCollectionResourceHandler extends AbstractService implements IResourceHandler {

    public IResource getResource(ResourceContext context) {
        return new IterationCollectionResource(context, getAuditableServer(), getQueryServer(), getContributorService());
    }

    /**
     * Returns null for every type and value, so this handler never maps a single item or value to
     * a resource.
     */
    public IResource getResourceFor(String type, Object value) {
        return null;
    }

    private IAuditableServer getAuditableServer() {
        return (IAuditableServer)getService(IAuditableServer.class);
    }
    
    private IQueryServer getQueryServer() {
        return (IQueryServer)getService(IQueryServer.class);
    }

    private IContributorService getContributorService() {
        return (IContributorService)getService(IContributorService.class);
    }
}
