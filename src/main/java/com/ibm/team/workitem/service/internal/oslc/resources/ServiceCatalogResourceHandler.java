/*
 * Resource handler that creates a ServiceCatalogResource for a context, getting the auditable
 * server from its service registry on each call. It never maps typed values to resources.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class ServiceCatalogResourceHandler extends AbstractService implements IResourceHandler {

    public IResource getResource(ResourceContext context) {
        return new ServiceCatalogResource(context, (IAuditableServer)getService(IAuditableServer.class));
    }

    public IResource getResourceFor(String type, Object value) {
        // Always null, so this handler does not turn values into resources.
        return null;
    }

}
