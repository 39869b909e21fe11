/*
 * Exposes one attribute descriptor as a composite resource whose children are its metadata:
 * identifier, display name, type, read-only flag, full-text kind, default value and null value.
 * The descriptor is either passed to the constructor or resolved lazily from the type and id path
 * variables through the attribute registry. Every getter goes through getAttribute, so that lookup
 * happens at most once and is then cached in fAttribute. getChildResource dispatches on the
 * requested child attribute's identifier and wraps each value with the inherited getResource
 * helpers; any other identifier falls through to CompositeResource, which returns null.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.mappings.AttributeDescriptor;
import com.ibm.team.workitem.service.internal.roa.mappings.AttributeRegistry;

import java.sql.Timestamp;

public class AttributeResource extends CompositeResource implements IAttributeResource {
    
    /**
     * Path variable keys read by getAttribute; AttributeResourceHandler.createContext binds the
     * same two constants, so both sides stay in step.
     */
    public static final String VAR_TYPE = "type";
    public static final String VAR_ID = "id";

    /**
     * Stays null after the two-argument constructor until getAttribute resolves it from the
     * context.
     */
    private AttributeDescriptor fAttribute;
    private IAuditableCommon fAuditableCommon;
    
    public AttributeResource(ResourceContext context, AttributeDescriptor attribute,
            IAuditableCommon auditableCommon) {
        super(context, "attribute"); //$NON-NLS-1$
        fAttribute = attribute;
        fAuditableCommon = auditableCommon;
    }
    
    public AttributeResource(ResourceContext context, IAuditableCommon auditableCommon) {
        this(context, null, auditableCommon);
    }
    
    /**
     * Resolves the descriptor on first use from the type and id path variables. An unknown pair
     * throws ItemNotFoundException, and the message names only the id; a found descriptor is
     * cached, so later calls skip the registry.
     */
    public AttributeDescriptor getAttribute() throws TeamRepositoryException, BadRequestException {
        if (fAttribute == null) {
            String type = getContext().getPathVariable(VAR_TYPE);
            String id = getContext().getPathVariable(VAR_ID);
            fAttribute = AttributeRegistry.getInstance().getAttributeDescriptor(type, id);
            if (fAttribute == null) {
                throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(id));
            }
        }
        return fAttribute;
    }

    
    public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters)
            throws TeamRepositoryException, BadRequestException {
        String identifier = attribute.getIdentifier();
        if ("identifier".equals(identifier)) { //$NON-NLS-1$
            return getResource(attribute, getAttribute().getIdentifier());
        } else if ("name".equals(identifier)) { //$NON-NLS-1$
            return getResource(attribute, getAttribute().getDisplayName());
        } else if ("type".equals(identifier)) { //$NON-NLS-1$
            return getResource(attribute, getAttribute().getAttributeType());
        } else if ("readOnly".equals(identifier)) { //$NON-NLS-1$
            return getResource(attribute, getAttribute().isReadOnly());
        } else if ("projectArea".equals(identifier)) { //$NON-NLS-1$
            // A projectArea request always yields no child resource.
            return null;
        } else if ("internal".equals(identifier)) { //$NON-NLS-1$
            // The internal flag is reported as false for every attribute.
            return getResource(attribute, Boolean.FALSE);
        } else if ("fullTextType".equals(identifier)) { //$NON-NLS-1$
            // For a type that is neither primitive nor item, the helper gives null, so
            // fullTextKind is null and getResource returns no child.
            AttributeType attributeType = getFilteredAttributeType();
            String fullTextKind = attributeType != null ? attributeType.getDefaultFullTextKind() : null;
            return getResource(attribute, fullTextKind);
        } else if ("defaultValue".equals(identifier)) { //$NON-NLS-1$
            AttributeType attributeType = getFilteredAttributeType();
            Object defaultValue = attributeType != null ? attributeType.getDefaultValue(fAuditableCommon, null, null, null) : null;
            // Unlike the branches above, the value is wrapped using the described attribute's own
            // type rather than the child's. A duration attribute's default therefore goes through
            // the Duration conversion in CompositeResource.
            return getResource(attribute.getIdentifier(), getAttributeType(), defaultValue);
        } else if ("nullValue".equals(identifier)) { //$NON-NLS-1$
            AttributeType attributeType = getFilteredAttributeType();
            Object nullValue = attributeType != null ? attributeType.getNullValue(fAuditableCommon, null) : null;
            return getResource(attribute.getIdentifier(), getAttributeType(), nullValue);
        } else {
            return super.getChildResource(attribute, parameters);
        }
    }
    
    public String getAttributeType() throws TeamRepositoryException, BadRequestException {
        return getAttribute().getAttributeType();
    }
    
    public String getIdentifier() throws TeamRepositoryException, BadRequestException {
        return getAttribute().getIdentifier();
    }

    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return getAttribute().getDisplayName();
    }

    public boolean isCollection() throws TeamRepositoryException, BadRequestException {
        return getAttribute().isCollection();
    }

    /**
     * The timestamp comes from the registry as a whole, so it is the same for every attribute
     * resource.
     */
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
        return AttributeRegistry.getInstance().getLastModified();
    }
    
    @Override
    protected String getETag() throws TeamRepositoryException, BadRequestException {
        return null;
    }
    
    /**
     * Only primitive and item attribute types map to an AttributeType here; every other type gives
     * null, which the callers above turn into an absent child.
     */
    private AttributeType getFilteredAttributeType() throws TeamRepositoryException, BadRequestException {
        String type = getAttributeType();
        if (AttributeTypes.isPrimitiveAttributeType(type) || AttributeTypes.isItemAttributeType(type)) {
            return AttributeTypes.getAttributeType(type);
        }
        return null;
    }
}
