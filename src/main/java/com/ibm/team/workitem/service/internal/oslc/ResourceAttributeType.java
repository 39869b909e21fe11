package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the set of attributes present in a resource of a particular type.
 */
public class ResourceAttributeType {
    private final List<IAttributeResource> fAttributes;
    /**
     * The map is keyed by the descriptor's internal identifier. If two attributes share an
     * identifier, the later one in the list wins.
     */
    private final Map<String, IAttributeResource> fAttributeMap; // attribute internal id -> attribute resource
    private final String fAttributeType;  // used for property name lookup
 
    public ResourceAttributeType(List<IAttributeResource> attributes, String attributeType)
            throws TeamRepositoryException, BadRequestException {
        // This wraps the caller's list without copying it, so later changes to that list show
        // through getAttributes.
        fAttributes = Collections.unmodifiableList(attributes);
        fAttributeMap = Collections.unmodifiableMap(buildMap(attributes));      
        fAttributeType = attributeType;
    }

    /**
     * Returns the attributes as an unmodifiable list.
     * 
     * @return the attributes.
     */
    public List<IAttributeResource> getAttributes() {
        return fAttributes;
    }

    /**
     * Returns the {@link IAttributeResource} for the requested property, or <tt>null</tt> if it doesn't exist or isn't present for
     * this OSLC version
     * 
     * @param property the {@link Property} of the attribute to be returned
     * @param version the {@link Version} of the attribute to be returned
     * @return The {@link IAttributeResource} or <code>null</code> if no {@link IAttributeResource} has been found for the given
     *         property.
     */
    public IAttributeResource getAttribute(Property property, Version version) {
        // Look the attribute up via its registered descriptor; if no descriptor is registered
        // for this attribute type, fall back to the plain property name.
        IAttributeDescriptor ad = AttributeRegistry.getInstance().getAttributeDescriptor(fAttributeType, property, version);
        // Without a descriptor, the plain property name is used as the key, which only matches if
        // the name equals an internal identifier.
        if (ad != null)
            return fAttributeMap.get(ad.getInternalIdentifier());
        else
            return fAttributeMap.get(property.getName());
    }

    private Map<String, IAttributeResource> buildMap(List<IAttributeResource> attributes) throws TeamRepositoryException,
            BadRequestException {
        Map<String, IAttributeResource> map = new HashMap<String, IAttributeResource>();
        for( IAttributeResource attr : attributes ) {
            map.put(attr.getDescriptor().getInternalIdentifier(), attr);
        }
        return map;
    }
}
