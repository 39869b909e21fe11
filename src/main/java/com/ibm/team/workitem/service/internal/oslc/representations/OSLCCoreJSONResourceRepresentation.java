/*
 * Turns a work-item service resource into an OSLC Core 2.0 JSON response body. The entry point
 * render() sends error resources to the inherited error renderer and everything else into a
 * recursive descent. The private render overloads dispatch on the resource's interface type:
 * composites expand their attributes as the profile allows, collections and lists become JSON
 * arrays, and values become JSON scalars. Each level attaches its output to the parent through
 * addChild, which puts into a JSONObject under a qualified key or appends to a JSONArray. The
 * version returned by getVersion() decides which attribute descriptors take part and which RDF
 * properties they map to.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OWLIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeTypeDescriptor;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.service.internal.labelproviders.LabelProviderUtils;
import com.ibm.team.workitem.service.internal.oslc.AnnotatedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAccessControlledCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IAliasedCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IComplexResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IListResource;
import com.ibm.team.workitem.service.internal.oslc.IPagedResource;
import com.ibm.team.workitem.service.internal.oslc.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.ITypedCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IValueResource;
import com.ibm.team.workitem.service.internal.oslc.Profile;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;

import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class OSLCCoreJSONResourceRepresentation extends
		AbstractOSLCCoreJSONRepresentation {

	/**
	 * Service-side factory that builds one representation per request, using the request's
	 * repository URL as the base URL for references.
	 */
	public static final class Handler extends AbstractService implements IRepresentationHandler {

		@Override
		public IResourceRepresentation createResourceRepresentation(
				IResource resource, IResourceRequest request,
				ContentType contentType) {
			return new OSLCCoreJSONResourceRepresentation(resource, request, contentType, getRequestRepositoryURL());
		}
		
	}
	
	
	public OSLCCoreJSONResourceRepresentation(IResource resource,
			IResourceRequest request, ContentType contentType, String baseURL) {
		super(resource, request, contentType, baseURL);
	}

	/**
	 * Reports OSLC Core 2.0, which renderComposite, isStringType and createGenericResource use to
	 * filter attribute descriptors by version and to pick their property URIs.
	 */
	@Override
	public Version getVersion() {
		return OSLCCoreIdentifiers.VERSION_OSLC_CORE_20;
	}

	/**
	 * Builds the JSON payload for the request's resource and adds the prefix map only when the
	 * top-level result is a JSONObject, so a bare array result from a plain collection goes out
	 * without prefixes.
	 */
	@Override
	public IResponseContent render() throws Exception {
		IResource resource = getResource();
		Object object = null;
		if (resource instanceof IErrorResource) {
			object = renderError(resource);
			
		}
		else {
			object = render(resource, getProfile());
		}
		
		if (object instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject)object;
			jsonObject.put(getQualifiedId(OSLCCoreIdentifiers.PREFIXES), getPrefixes());
		}
		
		return new JSONContent(getContentType(), getCharset(), object, isPrettyPrintEnabled());
	}

	/**
	 * Renders the top-level resource, where a collection can either stay a bare JSONArray or be
	 * wrapped in a container object that also carries query paging, rdf:type, owl:sameAs or
	 * access-context entries.
	 */
	private Object render(IResource resource,Profile profile)
			throws TeamRepositoryException, BadRequestException, Profile.ProfileParseException {
		if (resource instanceof ICompositeResource) {
			return renderComposite((ICompositeResource) resource, profile);
		}
		if (resource instanceof ICollectionResource) {
			ICollectionResource collectionResource = (ICollectionResource)resource;
			ICollectionResult result = collectionResource.getChildResources(getParameters());
			// For a query result, the requested profile replaces the one passed in, so query hits
			// are expanded the way the client asked rather than by the default profile.
			if (result.isQueryResult()) {
				profile = getRequestedProfile();
			}
			JSONArray collection = new JSONArray();
			for (AnnotatedResult childResource : result.getResources()) {
				// The RESULTS property is ignored here because addChild only appends when the
				// parent is a JSONArray; the same key is used later when the array is placed in
				// the container.
				render(collection, childResource.getResource(), null, OSLCCoreIdentifiers.RESULTS, profile);
			}
			JSONObject container = null;
			if (result.isQueryResult()) {
				container = new JSONObject();
				JSONObject responseInfo = renderResponseInfo(container, result);
				if (result.getNextLink() != null) {
					String nextReference = getOSLCURIReference(result.getNextLink());
					responseInfo.put(getQualifiedId(OSLCCoreIdentifiers.NEXT_PAGE), nextReference);
				}
				// A total size of -1 means the count is unknown and is left out, while 0 is still
				// written, for example an empty query reports a total count of 0.
				if (result.getTotalSize() > -1) {
					responseInfo.put(getQualifiedId(OSLCCoreIdentifiers.TOTAL_COUNT), result.getTotalSize());
				}
			}
			if (resource instanceof ITypedCollectionResource) {
				// The container is created lazily by whichever of the four cases applies first, so
				// a plain untyped collection with none of these features falls through to the bare
				// array below.
				if (container == null) {
					container = new JSONObject();
				}
				addRDFType(container, RDFS.Class.toString());
			}
			if (collectionResource instanceof IAliasedCollectionResource) {
				if (container == null) {
					container = new JSONObject();
				}
				IAliasedCollectionResource aliasResource = (IAliasedCollectionResource)collectionResource;
				IResource alias = aliasResource.getAlias();
				if (alias != null) {
					container.put(getQualifiedId(OWLIdentifiers.SAME_AS), getResourceReference(alias));
				}
			}
			if (collectionResource instanceof IAccessControlledCollectionResource) {
				if (container == null) {
					container = new JSONObject();
				}
				IAccessControlledCollectionResource accessContextResource = (IAccessControlledCollectionResource)collectionResource;
				IResource accessContext = accessContextResource.getAccessContext();
				if (accessContext != null) {
					JSONObject accessControlResource = new JSONObject();
					accessControlResource.put(getQualifiedId(RDFIdentifiers.RESOURCE), getResourceReference(accessContext));
					container.put(getQualifiedId(OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTEXT), accessControlResource);
				}
			}
			// The results and rdf:about are added last, so they are present whichever feature
			// created the container.
			if (container != null) {
				container.put(getQualifiedId(OSLCCoreIdentifiers.RESULTS), collection);
				container.put(getQualifiedId(RDFIdentifiers.ABOUT), getResourceReference(resource));
				return container;
			}
			else {
				return collection;
			}
		}
		return createGenericResource(resource, profile);
	}
	
	/**
	 * Creates a response-info object typed as OSLC ResponseInfo, attaches it to the parent and
	 * returns it so the caller can add next-page and total-count entries to the attached instance.
	 */
	private JSONObject renderResponseInfo(Object parent,ICollectionResult collectionResult) throws TeamRepositoryException, BadRequestException {
		JSONObject responseInfo = new JSONObject();
		addRDFType(responseInfo, OSLCCoreIdentifiers.RESPONSE_INFO_RESOURCE.toString());
		addChild(parent, OSLCCoreIdentifiers.RESPONSE_INFO, responseInfo);
		return responseInfo;
	}
	
	/**
	 * Renders a composite resource: with a non-empty profile it writes rdf:about and the profiled
	 * attributes, otherwise only an rdf:resource reference. In both cases rdf:type is handled
	 * last.
	 */
	private JSONObject renderComposite(ICompositeResource compositeResource,Profile profile)
			throws TeamRepositoryException, BadRequestException {

		JSONObject jsonResource = new JSONObject();
		if (compositeResource.getReferenceTitle() != null) {
			jsonResource.put(getQualifiedId(DublinCoreIdentifiers.TITLE), compositeResource.getReferenceTitle());
		}
		
		IAttributeResource rdfTypeAttribute = null;
		
		if (profile != null && !profile.isEmpty()) {
			String about;
			// Only the requested resource itself, when not paged, uses the literal request URL as
			// rdf:about. Nested composites, and a paged top-level resource, use their canonical
			// reference instead.
			if (compositeResource == getResource() && !compositeResource.hasPagedResponse(getParameters())) {
				about = getRequestURL();
			}
			else {
				about = getResourceReference(compositeResource);
			}
			jsonResource.put(getQualifiedId(RDFIdentifiers.ABOUT), about);

			List<IAttributeResource> attributes = compositeResource.getAttributes();
			for (IAttributeResource attribute : attributes) {
				if (!attribute.getDescriptor().matchesVersion(getVersion())) {
					continue;
				}
				Property property = attribute.getDescriptor().getProperty(getVersion());
				// rdf:type is held back from the loop so it is written exactly once by the type
				// handling after the loop, whatever the profile says.
				if (RDFIdentifiers.TYPE.equals(property)) {
					rdfTypeAttribute = attribute;
					continue;
				}
				if (profile.contains(property)) {
					Profile renderProfile = profile.getProfile(property);
					// Inlined attributes are always expanded fully with a wildcard profile,
					// ignoring any narrower sub-profile the client gave.
					if (attribute.getDescriptor().isInlined()) {
						renderProfile = Profile.createWildcardProfile();
					}
					IResource childResource = compositeResource.getChildResource(attribute, getParameters());
					if (childResource != null) {
						render(jsonResource, childResource, attribute.getDescriptor(), property, renderProfile);
					}
				}
			}
			
		}
		else {
			jsonResource.put(getQualifiedId(RDFIdentifiers.RESOURCE), getResourceReference(compositeResource));
		}

		// When the loop did not run (empty or null profile) or the type declares no rdf:type
		// attribute, the registry is asked for a descriptor and the matching attribute resource is
		// fetched through the handler registry.
		if (rdfTypeAttribute == null) {
			IAttributeDescriptor rdfTypeDescriptor = getAttributeRegistry().getAttributeDescriptor(compositeResource.getType(), RDFIdentifiers.TYPE, getVersion());
			if (rdfTypeDescriptor != null) {
				IResource resource = (IAttributeResource)ResourceHandlerRegistry.getInstance().getResource("attribute", rdfTypeDescriptor);
				if (resource instanceof IAttributeResource) {
					rdfTypeAttribute = (IAttributeResource)resource;
				}
			}
		}
		
		boolean rdfTypeHandled = false;
		if (rdfTypeAttribute != null) {
			IResource childResource = compositeResource.getChildResource(rdfTypeAttribute, getParameters());
			// With a null profile the type value is rendered with a null sub-profile, so a
			// composite type value would fall back to a reference-only rendering.
			Profile renderProfile = profile != null ? profile.getProfile(RDFIdentifiers.TYPE) : null;
			if (childResource != null) {
				render(jsonResource, childResource, rdfTypeAttribute.getDescriptor(), RDFIdentifiers.TYPE, renderProfile);
				rdfTypeHandled = true;
			}
		}
		
		/* if the rdf:type attribute value has not been handled then add it explicitly */
		if (!rdfTypeHandled || rdfTypeAttribute.getDescriptor().isCollection()) {
			IAttributeTypeDescriptor descriptor = getAttributeRegistry().getTypeDescriptor(compositeResource.getType());
			Property typeProperty = descriptor != null ? descriptor.getProperty(getVersion()) : null;
			if (typeProperty != null) {
				addRDFType(jsonResource, typeProperty.toString());
			}
		}
		
		return jsonResource;
		
	}

	/**
	 * Dispatches on the first matching interface in this order, so a resource that implements
	 * several, such as both collection and list, takes the earliest branch.
	 */
	private void render(Object parent, IResource resource, IAttributeDescriptor attributeDescriptor, Property property,
			Profile profile) throws TeamRepositoryException, BadRequestException {
		if (resource instanceof ICollectionResource) {
			renderCollectionType(parent, (ICollectionResource) resource, attributeDescriptor, property, profile);
		} else if (resource instanceof IListResource) {
			renderListType(parent, (IListResource) resource, attributeDescriptor, property, profile);
		} else if (resource instanceof IValueResource) {
			Object value = getValue((IValueResource) resource, attributeDescriptor);
			addChild(parent, property, value);
		} else if (resource instanceof ICompositeResource) {
			renderResourceType(parent, (ICompositeResource) resource, property, profile);
		} else if (resource instanceof IComplexResource) {
			renderCompelxResourceType(parent, (IComplexResource) resource, property, profile);
		} else {
			JSONObject genericResource = createGenericResource(resource, profile);
			addChild(parent, property, genericResource);
		}
	}

	/**
	 * Renders a collection attribute as an array under the property, then adds response info to
	 * the same parent when there is a next link or the resource reports itself as paged. With an
	 * array parent, that response info is appended as another element.
	 */
	private void renderCollectionType(Object parent, ICollectionResource collectionResource,
			IAttributeDescriptor attributeDescriptor, Property property, Profile profile) throws TeamRepositoryException, BadRequestException {
		ICollectionResult result = collectionResource.getChildResources(getParameters());

		JSONArray collection = new JSONArray();
		for (AnnotatedResult childResource : result.getResources()) {
			render(collection, childResource.getResource(), attributeDescriptor, property, profile);
		}

		addChild(parent, property, collection);
		if (result.getNextLink() != null
				|| (collectionResource instanceof IPagedResource && ((IPagedResource) collectionResource)
						.isPaged(getParameters()))) {
			renderResponseInfo(parent, result);
		}
	}

	/**
	 * Renders a list attribute by draining its iterator in order into an array, with no paging
	 * information.
	 */
	private void renderListType(Object parent, IListResource listResource, IAttributeDescriptor attributeDescriptor,
			Property property, Profile profile) throws TeamRepositoryException, BadRequestException {
		Iterator<IResource> resourceIterator = listResource.getChildResources(getParameters());
		JSONArray list = new JSONArray();
		while (resourceIterator.hasNext()) {
			render(list, resourceIterator.next(), attributeDescriptor, property, profile);
		}
		addChild(parent, property, list);
	}

	private void renderResourceType(Object parent, ICompositeResource compositeResource, Property property, Profile profile)
			throws TeamRepositoryException, BadRequestException {
		JSONObject jsonResource = renderComposite(compositeResource, profile);
		addChild(parent, property, jsonResource);
	}

	/**
	 * Writes only an rdf:resource reference for a complex resource, without expanding its
	 * attributes.
	 */
	private void renderCompelxResourceType(Object parent, IComplexResource complexResource, Property property, Profile profile) throws TeamRepositoryException, BadRequestException {
		JSONObject jsonResource = new JSONObject();
		jsonResource.put(getQualifiedId(RDFIdentifiers.RESOURCE), getResourceReference(complexResource));
		addChild(parent, property, jsonResource);
	}
	
	/**
	 * Fallback rendering: an rdf:type, added only when the registry knows the resource type and
	 * has a property for this version, plus an rdf:resource reference.
	 */
	private JSONObject createGenericResource(IResource resource, Profile profile) throws TeamRepositoryException, BadRequestException {
		JSONObject jsonObject = new JSONObject();
		IAttributeTypeDescriptor descriptor = getAttributeRegistry().getTypeDescriptor(resource.getType());
		if (descriptor != null) {
			Property typeProperty = descriptor.getProperty(getVersion());
			if (typeProperty != null) {
				addRDFType(jsonObject, typeProperty.toString());
			}
		}
		jsonObject.put(getQualifiedId(RDFIdentifiers.RESOURCE), getResourceReference(resource));
		return jsonObject;
	}
	
	
	/**
	 * Converts a raw value to a JSON scalar. The checks run in order, so a string-typed attribute
	 * always yields text, for example a numeric 42 becomes "42". Otherwise dates become RFC 3339
	 * strings, durations become longs, numbers and booleans pass through, and anything else uses
	 * toString.
	 */
	private Object getValue(IValueResource valueResource, IAttributeDescriptor attributeDescriptor) {
		Object value = valueResource.getValue();
		if (value == null) {
			return null;
		}
		if (isStringType(attributeDescriptor)) {
			return value.toString();
		}
		if (value instanceof Date) {
			return DateUtils.formatTimeRFC3339((Date) value);
		}
		if (value instanceof Duration) {
			return ((Duration) value).longValue();
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value instanceof URL) {
			// The URL is mapped against the repository base URL, and a null mapping gives a null
			// value instead of the raw URL.
			URL remoteURL = LabelProviderUtils.getRemoteURL((URL) valueResource.getValue(), getRepositoryBaseURL());
			return remoteURL == null ? null : remoteURL.toString();
		}
		return value.toString();
	}

	/**
	 * True only when the attribute's type descriptor maps, for this version, to the XML Schema
	 * string datatype. A null descriptor, null attribute type or unregistered type gives false.
	 */
	private boolean isStringType(IAttributeDescriptor attributeDescriptor) {
		if (attributeDescriptor != null && attributeDescriptor.getAttributeType() != null) {
			IAttributeTypeDescriptor attributeTypeDescriptor = AttributeRegistry.getInstance().getTypeDescriptor(attributeDescriptor.getAttributeType());
			if (attributeTypeDescriptor != null) {
				Property property = attributeTypeDescriptor.getProperty(getVersion());
				if (property != null) {
					return "http://www.w3.org/2001/XMLSchema#string".equals(property.toString());
				}
			}
		}
		return false;
	}


	/**
	 * For a JSONObject parent the child is stored under the property's qualified id. For a
	 * JSONArray parent the property is ignored and the child is appended. Any other parent type
	 * receives nothing.
	 */
	private void addChild(Object parent, Property property, Object child) {
		if (parent instanceof JSONObject) {
			((JSONObject) parent).put(getQualifiedId(property), child);
		}
		if (parent instanceof JSONArray) {
			((JSONArray) parent).add(child);
		}
	}




}
