/*
 * Connects attribute descriptors to the resource handler registry. getResource builds an
 * unresolved AttributeResource that later reads its descriptor from the context's path variables.
 * getResourceFor passes an existing AttributeResource through unchanged; for a descriptor, it
 * binds the owner type and identifier into the path registered under HANDLER_ID and then goes
 * through getResource. canHandle accepts exactly the two types that getResourceFor converts.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.VariablePath;
import com.ibm.team.workitem.service.internal.roa.mappings.AttributeDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public class AttributeResourceHandler extends AbstractResourceHandler implements IResourceHandler {

    private static final String HANDLER_ID = "com.ibm.team.any.resourceHandler.attribute"; //$NON-NLS-1$

    public IResource getResource(ResourceContext context) {
        // The service registered as IAuditableServer is cast to IAuditableCommon for the resource.
        return new AttributeResource(context, (IAuditableCommon) getService(IAuditableServer.class));
    }

    public boolean canHandle(Object value) {
        if (value instanceof AttributeResource || value instanceof AttributeDescriptor) {
            return true;
        }
        return false;
    }

    public IResource getResourceFor(Object value) {
        if (value instanceof AttributeResource) {
            AttributeResource resource = (AttributeResource) value;
            return resource;
        } else if (value instanceof AttributeDescriptor) {
            // The descriptor object itself is not handed on; the new resource looks it up again
            // from the type and id bound into the context.
            ResourceContext context = createContext((AttributeDescriptor) value);
            return getResource(context);
        }
        return null;
    }
    
    private ResourceContext createContext(AttributeDescriptor attribute) {
        Map<String, String> bindings = new HashMap<String, String>();
        bindings.put(AttributeResource.VAR_TYPE, attribute.getOwnerType());
        bindings.put(AttributeResource.VAR_ID, attribute.getIdentifier());

        VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
        IPath actualPath = variablePath.bind(bindings);
        // Both the bound path and its template go into the context; AttributeResource.getAttribute
        // reads the type and id variables back from it.
        return new ResourceContext(getRequestRepositoryURL(), actualPath, variablePath.getVariablePath());
    }
    
}
