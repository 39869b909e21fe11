/*
 * Base class for resources made of named attributes. getAttributes and getAttributeResource look
 * up the descriptors registered for this resource's type and turn each one into an attribute
 * resource through the handler registry. Subclasses override getChildResource and use the
 * protected getResource helpers to turn a raw attribute value into a child: null gives no child,
 * an existing resource passes through, and item values go to their own handler. Everything else,
 * after type-specific conversion, becomes a ValueResource under a child context named after the
 * attribute id.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.service.internal.labelproviders.LabelProviderUtils;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.ICompositeResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.mappings.AttributeDescriptor;
import com.ibm.team.workitem.service.internal.roa.mappings.AttributeRegistry;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * A composite resource.
 */
public abstract class CompositeResource extends Resource implements ICompositeResource {


	public CompositeResource(ResourceContext context, String type) {
		super(context, type);
    }

	public List<IAttributeResource> getAttributes() throws TeamRepositoryException, BadRequestException {
		Collection<AttributeDescriptor> attributes =  AttributeRegistry.getInstance().getAttributes(getType());
		ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
		List<IAttributeResource> attributeResources = new ArrayList<IAttributeResource>();
		for (Iterator<AttributeDescriptor> i = attributes.iterator(); i.hasNext();) {
			AttributeDescriptor attributeDescriptor = i.next();
			// The registry resolves each descriptor to a resource. Results that are not attribute
			// resources are left out rather than failing.
			IResource resource = registry.getResource(attributeDescriptor);
			if (resource instanceof IAttributeResource) {
				attributeResources.add((IAttributeResource) resource);
			}
		}
		return attributeResources;
	}
	
	public IAttributeResource getAttributeResource(String identifier) throws TeamRepositoryException, BadRequestException {
		AttributeDescriptor descriptor = AttributeRegistry.getInstance().getAttributeDescriptor(getType(), identifier);
		// Unlike getAttributes, the registry result is cast without a type check.
		return (IAttributeResource) ResourceHandlerRegistry.getInstance().getResource(descriptor);
	}

	/**
	 * Has no children by default; subclasses such as AttributeResource fall back here for
	 * identifiers they don't handle.
	 */
	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) 
		throws TeamRepositoryException, BadRequestException {
		return null;
	}

	protected IResource getResource(IAttributeResource attribute, Object value) throws TeamRepositoryException, BadRequestException {
		return getResource(attribute.getIdentifier(), attribute.getAttributeType(), value);
	}
	
	/**
	 * The checks run in order. Null ends with no child before anything else. A value that is
	 * already a resource is returned as is, which lets subclasses supply prebuilt children.
	 * Item-typed values go to their own handler before any value wrapping.
	 */
	protected IResource getResource(String attributeId, String attributeType, Object value) throws TeamRepositoryException {
		if (value == null) {
			return null;
		}
		if (value instanceof IResource) {
			return (IResource) value;
		}
		if (AttributeTypes.isItemAttributeType(attributeType)) {
			return ResourceHandlerRegistry.getInstance().getResource(value);
		}
		if ("duration".equals(attributeType)) { //$NON-NLS-1$
			// A duration value must be a Long, or the cast fails. An unspecified or invalid
			// duration still yields a ValueResource, holding null, unlike a null input, which
			// yields no resource at all.
			Duration duration = new Duration(((Long) value).longValue());
			if (duration.isSpecified() && duration.isValid()) {
				return createValue(attributeId, attributeType, duration);
			}
			return createValue(attributeId, attributeType, null);
		}
		if ("image".equals(attributeType)) { //$NON-NLS-1$
			// The image URL is passed to LabelProviderUtils.getRemoteURL together with the
			// repository URL from the context before it is wrapped.
			URL url = LabelProviderUtils.getRemoteURL((URL) value, getContext().getRepositoryURL());
			return createValue(attributeId, attributeType, url);
		}
		// The UUID check comes after the duration and image branches. A UUID is wrapped as its
		// getUuidValue() form rather than as the object.
		if (value instanceof UUID) {
			return createValue(attributeId, attributeType, ((UUID) value).getUuidValue());
		}
		if ("tags".equals(attributeType)) { //$NON-NLS-1$
			// A tags value must be a Collection; it is stored as a single comma-separated value.
			return createValue(attributeId, attributeType, SeparatedStringList.toCommaSeparatedValue((Collection) value));
		}
		return createValue(attributeId, attributeType, value);
	}
	
	/**
	 * The child context is named after the attribute id, so each value resource sits one path
	 * segment below this resource.
	 */
	private IResource createValue(String attributeId, String attributeType, Object value) {
		ResourceContext childContext = getContext().createChildContext(attributeId);
		return new ValueResource(childContext, attributeType, value);
	}

	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	/**
	 * The state path is the resource's own path.
	 */
	public IPath getStatePath() throws TeamRepositoryException, BadRequestException {
		return getPath();
	}

}
