/*
 * Creates a DeliverableCollectionResource for each path request and fetches its auditable, query
 * and contributor services from the framework on every call.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class DeliverableCollectionResourceHandler extends AbstractService implements IResourceHandler {

    @Override
    public IResource getResource(ResourceContext context) {
        return new DeliverableCollectionResource(context, getAuditableServer(), getQueryServer(), getContributorService());
    }

    @Override
    public IResource getResourceFor(String regType, Object object) {
        // Deliverables are reached only by path; no object is ever mapped to a resource here.
        return null;
    }

    private IAuditableServer getAuditableServer() {
        return (IAuditableServer) this.getService(IAuditableServer.class);
    }

    private IQueryServer getQueryServer() {
        return (IQueryServer) this.getService(IQueryServer.class);
    }

    private IContributorService getContributorService() {
        return (IContributorService) this.getService(IContributorService.class);
    }

}
