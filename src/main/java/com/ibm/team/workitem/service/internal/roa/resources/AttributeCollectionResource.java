/*
 * Lists the attributes that the AttributeRegistry knows for one attribute type, taken from the
 * "type" variable of the request path. Each attribute descriptor is turned into a resource through
 * the ResourceHandlerRegistry, either singly by id or all at once.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.mappings.AttributeDescriptor;
import com.ibm.team.workitem.service.internal.roa.mappings.AttributeRegistry;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Resource for collection of attributes.
 *
 */
public class AttributeCollectionResource extends Resource implements ICollectionResource {

    /**
     * Value of the "type" path variable; it may name a type the registry does not know, which is
     * checked when children are listed.
     */
    private final String fAttributeType;

    public AttributeCollectionResource(ResourceContext context) {
        super(context, "attribute"); //$NON-NLS-1$
        this.fAttributeType = context.getPathVariable("type"); //$NON-NLS-1$
    }

    /**
     * Looks up the descriptor for this type and id; an unknown id raises ItemNotFoundException
     * with a not-found message instead of returning null.
     */
    public IResource getChildResource(String id) throws TeamRepositoryException,
            BadRequestException {
        AttributeDescriptor attribute = AttributeRegistry.getInstance().getAttributeDescriptor(
                fAttributeType, id);
        if (attribute != null) {
            return ResourceHandlerRegistry.getInstance().getResource(attribute);
        }
        throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(id));
    }

    public List<IResource> getChildResources(RequestParameters parameters)
            throws TeamRepositoryException {
        // An unknown type fails with ItemNotFoundException rather than returning an empty list, so
        // an empty result means a known type that has no attributes.
        if (!AttributeRegistry.getInstance().hasAttributeType(fAttributeType)) {
            throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(fAttributeType));
        }
        ArrayList<IResource> childResources = new ArrayList<IResource>();
        for (AttributeDescriptor attributeDescriptor : AttributeRegistry.getInstance().getAttributes(fAttributeType)) {
            Resource resource = (Resource) ResourceHandlerRegistry.getInstance().getResource(
                    attributeDescriptor);
            childResources.add(resource);
        }
        return childResources;
    }

    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return Messages.getClientString("AttributeCollectionResource.TITLE_ATTRIBUTES"); //$NON-NLS-1$
    }

    /**
     * The modification time comes from the registry as a whole, so any registry change counts as a
     * change of this collection.
     */
    @Override
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
        return AttributeRegistry.getInstance().getLastModified();
    }

    /**
     * No entity tag is supplied; the registry timestamp is the only version information this class
     * gives.
     */
    @Override
    protected String getETag() throws TeamRepositoryException, BadRequestException {
        return null;
    }
}
