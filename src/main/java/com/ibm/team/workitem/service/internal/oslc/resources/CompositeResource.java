/*
 * Base for resources made of named attributes. The attribute list for a resource type is built
 * once per request from AttributeRegistry descriptors, each turned into an attribute resource by
 * ResourceHandlerRegistry, and cached in RequestCache under the type name. getResource turns raw
 * attribute values into resources: existing resources pass through, item types go to their
 * registered handler, and other values are converted for durations, UUIDs and tags and wrapped in
 * a ValueResource under a child context named by the public identifier. Updates are unsupported,
 * and location, reference title and paging default to none.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestCache;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceAttributeType;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class CompositeResource extends Resource implements ICompositeResource
{

	public CompositeResource(ResourceContext context, String type)
	{
		super(context, type);
	}

	public List<IAttributeResource> getAttributes() throws TeamRepositoryException, BadRequestException
	{
		ResourceAttributeType attributes = getResourceAttributeType();
		return attributes.getAttributes();
	}
	
	/**
	 * The lookup takes the OSLC version because a property can map to different attributes in
	 * different versions.
	 */
	protected IAttributeResource getAttribute(Property property, Version version) throws TeamRepositoryException, BadRequestException
	{
		ResourceAttributeType attributes = getResourceAttributeType();
		return  attributes.getAttribute(property, version);
	}

	public IResource getChildResource(Property property, RequestParameters requestParameters) throws TeamRepositoryException, BadRequestException
	{
		IAttributeResource attribute = getAttribute(property, requestParameters.getOSLCVersion());
		// Yields null when the requested property has no attribute for this type and version.
		return (attribute == null) ? null : getChildResource(attribute, requestParameters);
	}
	
	private ResourceAttributeType getResourceAttributeType() throws TeamRepositoryException,BadRequestException
	{
		return getResourceAttributeType(getType());
	}

	/**
	 * Two resources of the same type within one request share a single cached
	 * ResourceAttributeType.
	 */
	protected ResourceAttributeType getResourceAttributeType(String type) throws TeamRepositoryException,BadRequestException
	{
		RequestCache requestCache = RequestCache.getCache();
		ResourceAttributeType value = requestCache.getType(type);
		// On a cache miss the list is rebuilt from every descriptor registered for the type.
		if (value == null)
		{
			Collection<IAttributeDescriptor> allAttributes = AttributeRegistry.getInstance().getAttributeDescriptor(type);
			ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
			List<IAttributeResource> resources = new ArrayList<IAttributeResource>();
			for (IAttributeDescriptor attributeDescriptor : allAttributes) {
				IResource resource = registry.getResource("attribute", attributeDescriptor); //$NON-NLS-1$
				// Descriptors the registry does not turn into an IAttributeResource, including a
				// null result, are silently left out.
				if (resource instanceof IAttributeResource)
					resources.add((IAttributeResource)resource);
			}
			value = new ResourceAttributeType(resources, type);
			// Stored only after the full list is built, so the cache never holds a partial type.
			requestCache.setType(type, value);
		}
		return value;
	}

	
	public ICompositeResource update(RequestParameters updateParameters, boolean store) throws TeamRepositoryException, BadRequestException
	{
		throw new UnsupportedOperationException();
	}	
	
	protected IResource getResource(IAttributeResource attribute, Object value) throws TeamRepositoryException, BadRequestException
	{
		IAttributeDescriptor descriptor = attribute.getDescriptor();
		return getResource(descriptor.getPublicIdentifier(), descriptor.getAttributeType(), value);
	}
	
	protected IResource getResource(String publicIdentifier, String attributeTypeIdentifier, Object value) throws TeamRepositoryException {
		// A null value yields no resource at all rather than an empty ValueResource.
		if (value == null)
			return null;
		if (value instanceof IResource)
			return (IResource)value;
		// Item-typed values are resolved by the handler registered under the attribute type
		// identifier, so they become linked resources.
		if (AttributeTypes.isItemAttributeType(attributeTypeIdentifier))
			return ResourceHandlerRegistry.getInstance().getResource(attributeTypeIdentifier, value);
		// The remaining cases are checked in order: duration type first, then UUID values, then
		// tags, and otherwise the raw value is wrapped unchanged.
		if ("duration".equals(attributeTypeIdentifier)) //$NON-NLS-1$
		{
			// The value is expected to be a Long holding the duration.
			Duration duration = new Duration((Long)value);
			// A duration that is unspecified or invalid still produces a ValueResource, but with a
			// null value.
			return (duration.isSpecified() && duration.isValid()) ? createValue(publicIdentifier, attributeTypeIdentifier, duration) : createValue(publicIdentifier, attributeTypeIdentifier, null);
		}
		else if (value instanceof UUID)
			return createValue(publicIdentifier, attributeTypeIdentifier, ((UUID) value).getUuidValue());
		else if ("tags".equals(attributeTypeIdentifier)) //$NON-NLS-1$
			return createValue(publicIdentifier, attributeTypeIdentifier, SeparatedStringList.toCommaSeparatedValue((Collection)value));
		else
			return createValue(publicIdentifier, attributeTypeIdentifier, value);			
	}
	
	private IResource createValue(String publicIdentifier, String attributeTypeIdentifier, Object value)
	{
		// The child context is named by the public identifier, placing the value below this
		// resource's path.
		ResourceContext context = getContext().createChildContext(publicIdentifier);
		return new ValueResource(context, attributeTypeIdentifier, value);
	}

	public Location getLocation() throws TeamRepositoryException, BadRequestException
	{
		return null;
	}
	
	public String getReferenceTitle()
	{
		return null;
	}
	
	/**
	 * Composite resources are never paged by default; subclasses can override this.
	 */
	public boolean hasPagedResponse(RequestParameters parameters) throws TeamRepositoryException, BadRequestException
	{
		return false;
	}
}
