/*
 * Builds the OSLC property-shape description of one work item attribute, answering each shape
 * property it supports, such as title, occurrence, range, value type, representation and allowed
 * values, as a child resource. getChildResource resolves which property is asked for under the
 * request's OSLC version and hands it to a helper. The range and representation helpers both
 * depend on the value type that getPropertyValueType computes once and caches. Allowed values are
 * wrapped in the nested AllowedValuesResource, which exposes them only under the allowed-value
 * property.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeTypeDescriptor;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration.EnumerationBaseResource;

import java.net.URI;
import java.util.ArrayList;

/**
 * Composite resource named "propertyShape" whose children are the shape's property values,
 * produced on demand per requested attribute rather than stored.
 */
public class AttributeShapeResource extends CompositeResource {

	/**
	 * The resource whose attribute is being described; passed on when asking for allowed values
	 * and default values.
	 */
	protected final IResource fResource;
	/**
	 * Descriptor source for the attribute being shaped; nearly every answer is derived from its
	 * descriptor, not from the requested attribute.
	 */
	protected final IAttributeResource fAttributeResource;
	/**
	 * Project area used to key enumeration ranges and to look up value shapes.
	 */
	protected final IProjectAreaHandle fProjectAreaHandle;

	
	/**
	 * Lazily computed value-type URI string, shared by the value-type, range and representation
	 * answers.
	 */
	private String fAttributeValueType;


	/**
	 * Creates the property shape resource for the given attribute.
	 */
	public AttributeShapeResource(ResourceContext context, IResource resource, 
			IAttributeResource attributeResource, IProjectAreaHandle projectArea) throws TeamRepositoryException, BadRequestException {
		super(context, "propertyShape");
		fResource = resource;
		fAttributeResource = attributeResource;
		fProjectAreaHandle = projectArea;
	}

	/**
	 * The incoming attribute only says which shape property is wanted; the value itself comes from
	 * fAttributeResource. Null is returned whenever a property has no value to show.
	 */
	@Override
	public IResource getChildResource(final IAttributeResource attribute, final RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
		Property attributeProperty = fAttributeResource.getDescriptor().getProperty(parameters.getOSLCVersion());
		// If either property is unknown for this OSLC version, nothing is answered.
		if (property != null && attributeProperty != null) {
			if (DublinCoreIdentifiers.TITLE.equals(property)) {
				String title = fAttributeResource.getDescriptor().getDisplayName();
				// An empty or missing display name falls back to the property's own string form.
				title = (title != null && title.length() > 0) ? title : property.toString();
				return getResource(attribute, title);
			} else if (DublinCoreIdentifiers.DESCRIPTION.equals(property)) {
				String description = fAttributeResource.getDescriptor().getDescription();
				if (description != null) 
					return getResource(attribute, description);
				else
					return null;
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_ALLOWED_VALUES.equals(property)) {
				ICollectionResource allowedValuesResource = fAttributeResource.getAllowedValues(fResource);
				if (allowedValuesResource != null) {
					ICollectionResult allowedValues = allowedValuesResource.getChildResources(parameters);
					// An empty collection yields null, so no empty allowedValues node is emitted.
					if (allowedValues != null && allowedValues.getResources() != null && allowedValues.getResources().size() > 0) {
						return new AllowedValuesResource(getContext().createChildContext(OSLCCoreIdentifiers.SHAPE_PROPERTY_ALLOWED_VALUES.getName()), allowedValues);
					}
				}
				return null;
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_HIDDEN.equals(property)) {
				// Hidden is never reported.
				return null;
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_DEFAULT_VALUE.equals(property)) {
				return fAttributeResource.getDefaultValue(attribute.getDescriptor(), fResource, parameters.getOSLCVersion());
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_DEFINITION.equals(property)) {
				// When the property has no URI, this branch falls through to the final null.
				URI uri = attributeProperty.toUri();
				if (uri != null) {
					return new URIResource(uri);
				}
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_IS_MEMBER.equals(property)) {
				return getResource(attribute, fAttributeResource.getDescriptor().getMemberProperty());
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_MAX_SIZE.equals(property)) {
				// Maximum size is never reported.
				return null;
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_NAME.equals(property)) {
				return getResource(attribute, attributeProperty.getName());
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_OCCURS.equals(property)) {
				return getPropertyOccurenceValue(attribute);
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_RANGE.equals(property)) {
				return getPropertyRangeValue(parameters.getOSLCVersion());
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_READ_ONLY.equals(property)) {
				return getResource(attribute, Boolean.valueOf(fAttributeResource.getDescriptor().isReadOnly()));
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_REPRESENTATION.equals(property)) {
				return getPropertyRepresentationValue(parameters.getOSLCVersion());
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_VALUE_SHAPE.equals(property)) {
				return getPropertyValueShapeValue();
			} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_VALUE_TYPE.equals(property)) {
				// Wraps the cached value-type string as a URI resource.
				return new URIResource(URI.create(getPropertyValueType(parameters.getOSLCVersion())));
			}
		}
		return null;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	/**
	 * Starts from Resource, switches to AnyResource for inlined attributes, then lets a registered
	 * literal type replace it with its own property string; non-literal types keep the resource
	 * value.
	 */
	private String getPropertyValueType(Version oslcVersion) throws TeamRepositoryException, BadRequestException {
		// Computed only on the first call, so the OSLC version passed then decides the cached
		// value for all later calls on this instance.
		if (fAttributeValueType == null) {
			fAttributeValueType = "http://open-services.net/ns/core#Resource";
			if (fAttributeResource.getDescriptor().isInlined())
				fAttributeValueType = "http://open-services.net/ns/core#AnyResource";
			
			IAttributeTypeDescriptor attributeType = AttributeRegistry.getInstance().getTypeDescriptor(fAttributeResource.getDescriptor().getAttributeType());
			if (attributeType != null) {
				Property property = attributeType.getProperty(oslcVersion);
				if (property != null) {
					String valueType = property.toString();
					if (attributeType.isLiteralType()) {
						fAttributeValueType = valueType;
					}
				}
			}
		}
		return fAttributeValueType;
	}
	
	/**
	 * Maps min/max occurrence counts onto the four OSLC occurrence URIs, with -1 read as
	 * unbounded; for example min 0 and max -1 give Zero-or-many, and min 1 and max 1 give
	 * Exactly-one.
	 */
	private IResource getPropertyOccurenceValue(final IAttributeResource attributeResource) throws TeamRepositoryException, BadRequestException {
		int minOccurs = fAttributeResource.getDescriptor().getMinOccurs();
		int maxOccurs = fAttributeResource.getDescriptor().getMaxOccurs();
		
		if (minOccurs == 0 && maxOccurs == 1)
			return new URIResource(URI.create("http://open-services.net/ns/core#Zero-or-one"));
		
		if (minOccurs == 0 && maxOccurs == -1)
			return new URIResource(URI.create("http://open-services.net/ns/core#Zero-or-many"));
		
		if (minOccurs == 1 && maxOccurs == 1)
			return new URIResource(URI.create("http://open-services.net/ns/core#Exactly-one"));
		
		if (minOccurs == 1 && maxOccurs == -1)
			return new URIResource(URI.create("http://open-services.net/ns/core#One-or-many"));
		
		// We have a corrupt descriptor, so see if we can do something more useful.
		if (fAttributeResource.getDescriptor().isCollection())
			return new URIResource(URI.create("http://open-services.net/ns/core#Zero-or-many"));
		
		return new URIResource(URI.create("http://open-services.net/ns/core#Zero-or-one"));
	}

	
	/**
	 * Range is only given for resource-valued attributes and is returned as a one-element
	 * collection.
	 */
	private IResource getPropertyRangeValue(Version oslcVersion) throws TeamRepositoryException, BadRequestException {
		if (isResourceValueType(getPropertyValueType(oslcVersion))) {
			String attributeType = fAttributeResource.getDescriptor().getAttributeType();
			final IAttributeTypeDescriptor attributeTypeDescriptor = AttributeRegistry.getInstance().getTypeDescriptor(attributeType);
			// A registered type supplies its property URI as the range; a registered type with no
			// URI yields null rather than trying the enumeration path.
			if (attributeTypeDescriptor != null) {
				Property property = attributeTypeDescriptor.getProperty(oslcVersion);
				if (property != null) {
					URI uri = property.toUri();
					if (uri != null) {
						ArrayList<IResource> rangeResources = new ArrayList<IResource>();
						rangeResources.add(new URIResource(uri));
						return new SimpleCollectionResource(null, null, rangeResources);
					}
				}
			} else {
				// Unregistered enumeration and enumeration-list types get an enumeration resource
				// built from the project area's UUID and the type id.
				if (attributeType != null) {
					if (AttributeTypes.isEnumerationListAttributeType(attributeType) ||
							AttributeTypes.isEnumerationAttributeType(attributeType)) {
						EnumerationBaseResource resource = EnumerationBaseResource.createResource(fProjectAreaHandle.getItemId().getUuidValue(), attributeType);
						ArrayList<IResource> rangeResources = new ArrayList<IResource>();
						rangeResources.add(resource);
						return new SimpleCollectionResource(null, null, rangeResources);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only resource-valued attributes get a representation; an explicit "reference", "inline" or
	 * "either" string on the descriptor wins over inference.
	 */
	private IResource getPropertyRepresentationValue(Version oslcVersion) throws TeamRepositoryException, BadRequestException {
		if (isResourceValueType(getPropertyValueType(oslcVersion))) {
			IAttributeDescriptor attributeDescriptor = fAttributeResource.getDescriptor();
			String representation = attributeDescriptor.getRepresentation();
			if (representation != null && representation.length() > 0) {
				if ("reference".equals(representation))
					return new URIResource(URI.create("http://open-services.net/ns/core#Reference"));
				if ("inline".equals(representation))
					return new URIResource(URI.create("http://open-services.net/ns/core#Inline"));
				if ("either".equals(representation))
					return new URIResource(URI.create("http://open-services.net/ns/core#Either"));
			}
			
			// Without a recognised explicit value, "uri" and "reference" types become Reference,
			// inlined attributes Inline, and all others Either.
			String attributeType = attributeDescriptor.getAttributeType();
			if (attributeType != null && (attributeType.equals("uri") || attributeType.equals("reference"))) {
				return new URIResource(URI.create("http://open-services.net/ns/core#Reference"));
			} else if (attributeDescriptor.isInlined()) {
				return new URIResource(URI.create("http://open-services.net/ns/core#Inline"));
			} else {
				return new URIResource(URI.create("http://open-services.net/ns/core#Either"));
			}
		}
		
		return null;
	}
	
	/**
	 * Delegates to the handler registry by attribute type and project area.
	 */
	protected IResource getPropertyValueShapeValue() throws TeamRepositoryException, BadRequestException {
		return ResourceHandlerRegistry.getInstance().getShapeResource(fAttributeResource.getDescriptor().getAttributeType(), fProjectAreaHandle);
	}

	/**
	 * Accepts exactly the three core resource kinds Resource, AnyResource and LocalResource; any
	 * literal value type makes range and representation return null.
	 */
	private boolean isResourceValueType(String valueType) {
		if (!("http://open-services.net/ns/core#Resource".equals(valueType) || 
			"http://open-services.net/ns/core#AnyResource".equals(valueType) ||
			"http://open-services.net/ns/core#LocalResource".equals(valueType)))
		return false;
		
		return true;
	}



	/**
	 * Composite named "allowedValues" that holds a precomputed collection of allowed values and
	 * serves it as a single child.
	 */
	static class AllowedValuesResource extends CompositeResource {

		private ICollectionResource fAllowedValues;

		public AllowedValuesResource(ResourceContext context, ICollectionResult allowedValues) {
			this(context);
			// Wraps the already fetched result, so later requests do not query allowed values
			// again.
			fAllowedValues = new SimpleCollectionResource(null, null, allowedValues);
		}

		/**
		 * Leaves fAllowedValues null, so findAllowedValues returns null here unless overridden.
		 */
		protected AllowedValuesResource(ResourceContext context) {
			super(context, "allowedValues");
		}

		@Override
		public String getTitle() throws TeamRepositoryException, BadRequestException {
			return null;
		}

		@Override
		public IResource getChildResource(final IAttributeResource attribute, final RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
			Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
			if (property != null) {
				// Any other requested property returns null.
				if (OSLCCoreIdentifiers.SHAPE_PROPERTY_ALLOWED_VALUE.equals(property)) {
					return findAllowedValues(parameters);
				}
			}		
			return null;
		}

		/**
		 * Ignores the parameters and returns the stored collection.
		 */
		protected ICollectionResource findAllowedValues(final RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
			return fAllowedValues;
		}
		
	}
}
