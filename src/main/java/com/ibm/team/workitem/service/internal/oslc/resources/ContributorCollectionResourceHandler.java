/*
 * Creates ContributorCollectionResource objects, either for a path request, as a full collection,
 * or for an in-memory collection of contributors handed over by other code. For the in-memory case
 * it binds the registered path template for HANDLER_ID with no variables, so every such collection
 * gets the same path. The auditable, query and contributor services are looked up from the service
 * framework on each creation through the small private getters.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ContributorCollectionResourceHandler extends AbstractService implements IResourceHandler {

    private static final String HANDLER_ID= "com.ibm.team.repository.resourceHandler.contributor.collection"; //$NON-NLS-1$

    @Override
    public IResource getResource(ResourceContext context) {
        return new ContributorCollectionResource(context, getAuditableServer(), getQueryServer(), getContributorService());
    }

    @Override
    public IResource getResourceFor(String regType, Object object) {
        // Only the registration types "contributorList" and "contributor" are accepted, and only
        // when the object is a Collection; every other combination, and a null object, returns
        // null.
        if (("contributorList".equals(regType) || "contributor".equals(regType)) && (object instanceof Collection)) { //$NON-NLS-1$, //$NON-NLS-2$
            // Create a resource for the data
            // But negotiate an appropriate URL
            Map<String, String> bindings= new HashMap<String, String>();
            VariablePath path= ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
            IPath ccrPath= path.bind(bindings);

            ResourceContext context= new ResourceContext(ccrPath, path.getVariablePath());

            // The collection's elements are used as contributor handles as they stand.
            return new ContributorCollectionResource(context, (Collection<IContributorHandle>) object, getAuditableServer(), getQueryServer(), getContributorService());
        }
        return null;
    }

    private IAuditableServer getAuditableServer() {
        // No service is cached; each call asks the framework again.
        return (IAuditableServer) this.getService(IAuditableServer.class);
    }

    private IQueryServer getQueryServer() {
        return (IQueryServer) this.getService(IQueryServer.class);
    }

    private IContributorService getContributorService() {
        return (IContributorService) this.getService(IContributorService.class);
    }

}
