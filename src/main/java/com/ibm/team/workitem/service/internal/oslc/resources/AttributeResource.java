/*
 * Exposes a single attribute descriptor as a composite resource whose properties are answered one
 * child request at a time. The descriptor is either passed to the constructor or resolved lazily
 * on the first getDescriptor call, from the context's "type" and "id" path variables. Every other
 * method reads through getDescriptor, so an unresolvable descriptor surfaces as
 * ItemNotFoundException from whichever call touches it first. Default and null values are computed
 * only for primitive or item attribute types, using the auditable service given at construction.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

import java.sql.Timestamp;

public class AttributeResource extends CompositeResource implements IAttributeResource {

    public static final String VAR_TYPE = "type"; //$NON-NLS-1$
    public static final String VAR_ID = "id"; //$NON-NLS-1$

    /**
     * Not final because getDescriptor fills it in when the resource was built without a
     * descriptor.
     */
    private IAttributeDescriptor fAttribute;
    /**
     * Used only as the argument to AttributeType default-value and null-value computations.
     */
    private final IAuditableCommon fAuditableCommon;

    /**
     *
     * @param context the resource context
     * @param attribute the attribute, may be <code>null</code>
     * @param auditableCommon the auditable service
     */
    public AttributeResource(ResourceContext context, IAttributeDescriptor attribute, IAuditableCommon auditableCommon) {
        super(context, "attribute"); //$NON-NLS-1$
        fAttribute = attribute;
        fAuditableCommon = auditableCommon;
    }

    /**
     *
     * @param context the resource context
     * @param auditableCommon the auditable service
     */
    public AttributeResource(ResourceContext context, IAuditableCommon auditableCommon) {
        this(context, null, auditableCommon);
    }

    @Override
    public IAttributeDescriptor getDescriptor() throws TeamRepositoryException, BadRequestException {
        // A successful lookup is cached and reused. A failed lookup leaves the field null and
        // throws, so a later call tries the registry again.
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

    @Override
    public IResource getChildResource(IAttributeResource parent, RequestParameters parameters)
            throws TeamRepositoryException, BadRequestException {
        // The match is on the requested property's identifier, not on this attribute. For example,
        // a "title" property resolves to this attribute's display name.
        String qualifiedName = parent.getDescriptor().getPublicIdentifier();
        if ("identifier".equals(qualifiedName)) { //$NON-NLS-1$
            return getResource(parent, getDescriptor().getPublicIdentifier());
        }
        if ("title".equals(qualifiedName)) { //$NON-NLS-1$
            return getResource(parent, getDescriptor().getDisplayName());
        }
        if ("type".equals(qualifiedName)) { //$NON-NLS-1$
            return getResource(parent, getDescriptor().getAttributeType());
        }
        if ("readOnly".equals(qualifiedName)) { //$NON-NLS-1$
            return getResource(parent, Boolean.valueOf(getDescriptor().isReadOnly()));
        }
        if ("projectArea".equals(qualifiedName)) { //$NON-NLS-1$
            // No project area is reported for attributes served here.
            return null;
        }
        if ("internal".equals(qualifiedName)) { //$NON-NLS-1$
            // Every attribute served here is reported as not internal.
            return getResource(parent, Boolean.FALSE);
        }
        if ("fullTextType".equals(qualifiedName)) { //$NON-NLS-1$
            AttributeType type = getFilteredAttributeType();
            // Attribute types that are neither primitive nor item types yield a null full-text
            // kind.
            String value = (type != null) ? type.getDefaultFullTextKind() : null;
            return getResource(parent, value);
        }
        if ("defaultValue".equals(qualifiedName)) { //$NON-NLS-1$
            AttributeType type = getFilteredAttributeType();
            Object value = (type != null) ? type.getDefaultValue(fAuditableCommon, null, null, null) : null;
            // Uses the overload that takes the property identifier and this attribute's type id,
            // so the value is rendered according to the attribute's own type.
            return getResource(parent.getDescriptor().getPublicIdentifier(), getDescriptor().getAttributeType(), value);
        }
        if ("nullValue".equals(qualifiedName)) { //$NON-NLS-1$
            AttributeType type = getFilteredAttributeType();
            Object value = (type != null) ? type.getNullValue(fAuditableCommon, null) : null;
            return getResource(parent.getDescriptor().getPublicIdentifier(), getDescriptor().getAttributeType(), value);
        }
        // Reports the same public identifier that the "identifier" property gives.
        if ("localName".equals(qualifiedName)) { //$NON-NLS-1$
            return getResource(parent, getDescriptor().getPublicIdentifier());
        }
        if ("namespaceUri".equals(qualifiedName)) { //$NON-NLS-1$
            return getResource(parent, getDescriptor().getNamespace());
        }
        // Any property not matched above produces no child resource.
        return null;
    }

    @Override
    public ICollectionResource getAllowedValues(IResource parent) throws TeamRepositoryException, BadRequestException {
        // not supported
        return null;
    }

    @Override
    public IResource getDefaultValue(IAttributeDescriptor attribute, IResource parent, Version version)
            throws TeamRepositoryException, BadRequestException {
        // Computes the same value as the "defaultValue" property, but it is keyed by the
        // identifier of the passed-in attribute.
        AttributeType type = getFilteredAttributeType();
        Object value = (type != null) ? type.getDefaultValue(fAuditableCommon, null, null, null) : null;
        return getResource(attribute.getPublicIdentifier(), getDescriptor().getAttributeType(), value);
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return getDescriptor().getDisplayName();
    }

    @Override
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
        return AttributeRegistry.getInstance().getLastModified();
    }

    private AttributeType getFilteredAttributeType() throws TeamRepositoryException, BadRequestException {
        String attrTypeId = getDescriptor().getAttributeType();
        // Only primitive and item type ids map to an AttributeType. Any other id returns null,
        // which callers turn into a null value.
        if (AttributeTypes.isPrimitiveAttributeType(attrTypeId) || AttributeTypes.isItemAttributeType(attrTypeId)) {
            return AttributeTypes.getAttributeType(attrTypeId);
        }
        return null;
    }

}
