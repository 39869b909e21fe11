/*
 * Builds AttributeResource instances, either directly from a request context or from an
 * IAttributeDescriptor value. For a descriptor, createContext fills the handler's registered path
 * template with the descriptor's declaring type and internal identifier. The resulting context
 * carries the path variables that AttributeResource reads back. The descriptor object itself is
 * not handed over, so the resource looks it up again in AttributeRegistry on first use.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.util.HashMap;
import java.util.Map;

/**
 * Handler for the {@link AttributeResource}
 *
 */
public class AttributeResourceHandler extends AbstractService implements IResourceHandler {

    private static final String HANDLER_ID = "com.ibm.team.any.resourceHandler.attribute"; //$NON-NLS-1$

    @Override
	public IResource getResource(ResourceContext context) {
        // The auditable server is passed as the IAuditableCommon the resource uses for default and
        // null values.
        return new AttributeResource(context, (IAuditableCommon) getService(IAuditableServer.class));
    }

    @Override
	public IResource getResourceFor(String type, Object value) {
        // If value is a attribute descriptor then return a resource
        if (value instanceof IAttributeDescriptor) {
            ResourceContext context = createContext((IAttributeDescriptor) value);
            return getResource(context);
        }
        // Any value that is not an attribute descriptor gets no resource.
        return null;
    }

    /*
     * Create a resource context for the specified attribute
     */
    private ResourceContext createContext(IAttributeDescriptor attribute) {
        Map<String, String> bindings = new HashMap<String, String>();
        // The keys must be AttributeResource's VAR_TYPE and VAR_ID, because its getDescriptor
        // reads exactly these variables.
        bindings.put(AttributeResource.VAR_TYPE, attribute.getDeclaringType());
        // The internal identifier is bound here, since getDescriptor passes this variable to the
        // registry lookup.
        bindings.put(AttributeResource.VAR_ID, attribute.getInternalIdentifier());

        // Get the path associated with the handler
        VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);

        // Create an IPath with the variable values filled-in
        IPath actualPath = variablePath.bind(bindings);

        // The context keeps both the bound path and the unbound template.
        return new ResourceContext(actualPath, variablePath.getVariablePath());

    }
}
