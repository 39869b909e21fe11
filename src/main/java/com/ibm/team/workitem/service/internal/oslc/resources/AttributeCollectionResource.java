/*
 * Serves the list of attribute descriptors that AttributeRegistry holds for one attribute type,
 * taken from the context's "type" path variable. Single-child lookup and full listing both get
 * descriptors from AttributeRegistry. Each descriptor is then turned into a resource through
 * ResourceHandlerRegistry under the "attribute" key, so children are built by whichever handler is
 * registered there. Update and create are refused with UnsupportedOperationException.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class AttributeCollectionResource extends Resource implements ICollectionResource {

    private final String fAttributeType;

    public AttributeCollectionResource(ResourceContext context) {
        super(context, "attribute"); //$NON-NLS-1$
        // Read once at construction, so every later lookup on this object uses the same type.
        fAttributeType = context.getPathVariable(AttributeResource.VAR_TYPE);
    }

    @Override
    public IResource getChildResource(String id) throws TeamRepositoryException, BadRequestException {
        // The id is looked up only within the stored type, so an id that exists only under another
        // type still ends in ItemNotFoundException.
        IAttributeDescriptor attribute = AttributeRegistry.getInstance().getAttributeDescriptor(fAttributeType, id);
        if (attribute != null) {
            return ResourceHandlerRegistry.getInstance().getResource("attribute", attribute); //$NON-NLS-1$
        }
        throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(id));
    }

    /**
     * Get a list of all attributes of the attribute type.
     */
    @Override
    public ICollectionResult getChildResources(RequestParameters parameters)
            throws TeamRepositoryException {

        // Checking the type first makes an unknown type report not found instead of reaching the
        // descriptor loop; a known type with no descriptors yields an empty collection.
        if (!AttributeRegistry.getInstance().hasAttributeType(fAttributeType)) {
            throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(fAttributeType));
        }

        ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
        ArrayList<IResource> childResources = new ArrayList<IResource>();
        // Builds one child resource per descriptor, in the order the registry returns them.
        for (IAttributeDescriptor attributeDescriptor : AttributeRegistry.getInstance().getAttributeDescriptor(fAttributeType)) {
            // The cast requires the registered "attribute" handler to return a Resource subclass;
            // any other IResource would raise ClassCastException here.
            Resource resource = (Resource) registry.getResource("attribute", attributeDescriptor); //$NON-NLS-1$
            childResources.add(resource);
        }
        return new CollectionResult(childResources);
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return Messages.getClientString("AttributeCollectionResource.TITLE_ATTRIBUTES"); //$NON-NLS-1$
    }

    @Override
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
        // Uses the registry-wide timestamp, the same value AttributeResource reports for each
        // single attribute.
        return AttributeRegistry.getInstance().getLastModified();
    }

    @Override
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        // The collection reports no location.
        return null;
    }

    /*
     * Update attributes is not supported
     */
    @Override
    public ICollectionResource update(List<RequestParameters> requests, boolean includeRepresentations)
            throws TeamRepositoryException, BadRequestException {
        // Attributes are read-only through this resource; any update request fails at once.
        throw new UnsupportedOperationException();
    }

    /**
     * Create attribute is not supported
     */
    @Override
    public IResource createResource(List<RequestParameters> requests, boolean storeReference) {
        // Creating attributes through this collection is refused in the same way.
        throw new UnsupportedOperationException();
    }
}
