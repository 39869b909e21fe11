package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public abstract class ResourceShapeResource extends CompositeResource {
    protected final IWorkItemServer fWorkItemServer;
    
    public ResourceShapeResource(ResourceContext resourceContext, IWorkItemServer workItemServer) {
        super(resourceContext, "resourceShape");
        fWorkItemServer = workItemServer;
    }

    @Override
    public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        // The property is chosen for the OSLC version of the request, so one attribute can map to
        // different properties across versions.
        final Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());

        // Attributes with no property for this version, or with any other property, give no child,
        // so they are left out of the shape.
        if (property != null) {
            if (DublinCoreIdentifiers.TITLE.equals(property)) {
                // The title is wrapped as a child value of the attribute, while describes and
                // shape are left to subclasses.
                return getResource(attribute, getTitle());
            } else if (OSLCCoreIdentifiers.PROPERTY_DESCRIBES.equals(property)) {
                return getShapeDescribedFor(attribute, parameters);
            } else if (OSLCCoreIdentifiers.PROPERTY_SHAPE.equals(property)) {
                return getPropertyShapes(attribute, parameters);
            }
        }
        
        return null;
    }
    
    /**
     * Creates a context for the supplied attribute resource to know its context within the attribute's resource shapes.
     *
     * 
     * @param attributeResource The attribute of interest.
     * @return The newly created context.
     * @throws TeamRepositoryException 
     * @throws BadRequestException 
     */
    protected ResourceContext createContextForAttribute(IAttributeResource attributeResource) throws TeamRepositoryException, BadRequestException {
        // Attribute contexts nest under a child named after the shape property and then the
        // attribute's internal identifier, so each property shape gets its own path below this
        // shape.
        final ResourceContext context = getContext().createChildContext(OSLCCoreIdentifiers.PROPERTY_SHAPE.getName());
        return context.createChildContext(attributeResource.getDescriptor().getInternalIdentifier());
    }

    /**
     * Retrieves the described for value.
     * 
     * @param attribute The attribute of interest.
     * @param parameters The request parameters from the REST call.
     * @return Resource that describes the described for value, null if there is none (empty).
     * @throws TeamRepositoryException 
     * @throws BadRequestException 
     */
    protected abstract IResource getShapeDescribedFor(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException ;

    
    /**
     * Retrieves the property shapes for this resource shape.
     * 
     * @param attribute The attribute of interest.
     * @param parameters The request parameters from the REST call.
     * @return Resource that describes the property shapes, null if there is none (empty).
     * @throws TeamRepositoryException 
     * @throws BadRequestException 
     */
    protected abstract IResource getPropertyShapes(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException;
}
