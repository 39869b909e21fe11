/*
 * Builds DeliverableResource instances, pulling the repository item, link, auditable,
 * configuration-management and process services from the service framework on each call.
 * getResourceFor turns a deliverable handle into an item context under this handler's identifier
 * and then goes through the same getResource path, so both entry points produce resources wired
 * with the same services.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IConfigurationManagementProcessService;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

public class DeliverableResourceHandler extends AbstractService implements IResourceHandler {
    /**
     * Identifier passed to ResourceUtils.createItemContext when a context is built from a handle.
     */
    private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.deliverable"; //$NON-NLS-1$

    @Override
    public IResource getResource(ResourceContext context) {
        return new DeliverableResource(context, getService(IRepositoryItemService.class), getService(ILinkService.class), getService(IAuditableServer.class),
                getService(IConfigurationManagementProcessService.class), getService(IProcessServerService.class));
    }

    @Override
    public IResource getResourceFor(String type, Object value) {
        if (value instanceof IDeliverableHandle) {
            IDeliverableHandle deliverableHandle = (IDeliverableHandle) value;
            ResourceContext context = ResourceUtils.createItemContext(HANDLER_ID, deliverableHandle);
            return getResource(context);
        }
        // Any value that is not a deliverable handle, including null, yields null rather than an
        // error, whatever the type argument says.
        return null;
    }
}
