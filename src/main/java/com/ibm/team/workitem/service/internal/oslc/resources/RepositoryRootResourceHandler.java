/*
 * Resource handler that builds a RepositoryRootResource for a request context. It fetches the
 * repository item service and the auditable server from its own service registry on each call. It
 * never maps a typed value to a resource, because getResourceFor always returns null.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class RepositoryRootResourceHandler extends AbstractService implements IResourceHandler {

    public IResource getResource(ResourceContext context) {
        final IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
        // The auditable server is passed where RepositoryRootResource expects an IAuditableCommon.
        return new RepositoryRootResource(context, repositoryItemService, auditableServer);
    }

    public IResource getResourceFor(String type, Object value) {
        // Always null, so this handler does not turn values into resources.
        return null;
    }

}
