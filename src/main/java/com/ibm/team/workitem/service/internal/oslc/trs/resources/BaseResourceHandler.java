/*
 * Resource handler that builds a BaseResource for each request context, supplying the request
 * repository URL and the services it looks up from the service registry.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources;

import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * This class is the resource handler for {@link BaseResource}
 * 
 */
public class BaseResourceHandler extends AbstractService implements IResourceHandler {

    /**
     * Each call creates a new resource, so state cached inside it, such as the cutoff event and
     * the members collection, lasts only for that context.
     */
    public IResource getResource(ResourceContext resourceContext) {
        return new BaseResource(resourceContext, getRequestRepositoryURL(), getQueryService(), getRepositoryItemService(), getAuditableServer(),
                getQueryServer(), getContributorService(), getLicenseService());
    }

    public IResource getResourceFor(String type, Object identity) {
        // a base resource is never resolved from a value
        return null;
    }

    /**
     * These getters look the service up on every call rather than keeping it in a field.
     */
    private IQueryService getQueryService() {
        return getService(IQueryService.class);
    }

    private IRepositoryItemService getRepositoryItemService() {
        return getService(IRepositoryItemService.class);
    }

    private IAuditableServer getAuditableServer() {
        return getService(IAuditableServer.class);
    }

    private IQueryServer getQueryServer() {
        return getService(IQueryServer.class);
    }

    private IContributorService getContributorService() {
        return getService(IContributorService.class);
    }

    /**
     * The license service goes to the resource's superclass, which takes it alongside the context
     * and the "base" identifier.
     */
    private ILicenseService getLicenseService() {
        return getService(ILicenseService.class);
    }
}
