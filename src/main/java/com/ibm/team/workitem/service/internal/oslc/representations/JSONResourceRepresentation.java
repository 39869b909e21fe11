/*
 * Renders an OSLC resource tree as JSON. An error resource becomes a status/message object. Any
 * other resource goes through createJSONObject, which recurses down the tree. Composites become
 * objects whose attributes are chosen by the request profile and version. Collections become
 * arrays or query-result objects, complex resources become bare references, and values become JSON
 * scalars. Property names are prefixed through one default namespace context per instance. The
 * Handler builds one representation per request, using the request's repository URL as the base.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.CustomNamespaceContext;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.Namespaces;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.service.internal.labelproviders.LabelProviderUtils;
import com.ibm.team.workitem.service.internal.oslc.AnnotatedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IComplexResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.IValueResource;
import com.ibm.team.workitem.service.internal.oslc.Profile;

import java.net.URL;
import java.util.Date;
import java.util.List;

public class JSONResourceRepresentation extends AbstractResourceRepresentation {

	/**
	 * Factory registered as a service. It hands each request its own representation, bound to the
	 * repository URL of that request.
	 */
	public static final class Handler extends AbstractService implements IRepresentationHandler {

		public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType) {
			return new JSONResourceRepresentation(resource, request, contentType, getRequestRepositoryURL());
		}
		
	}

	/**
	 * Query parameter that turns on pretty-printed output.
	 */
	private static final Property URL_PARAM_PRETTY = new Property("_pretty");
	
	/**
	 * Turns properties into prefixed JSON keys using the default namespaces.
	 */
	private final CustomNamespaceContext fNamespaceContext;
	
	public JSONResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType, String baseURL) {
		super(resource, request, contentType, baseURL);
		fNamespaceContext = Namespaces.createDefaultContext();
	}

	public IResponseContent render() throws Exception {
		final IResource resource = getResource();
		
		// Errors are always pretty-printed and ignore both the _pretty parameter and the profile.
		if (resource instanceof IErrorResource)
			return new JSONContent(getContentType(), getCharset(), renderError(resource), true);
		
		final IRequestParameter prettyParam = getParameters().getParameter(URL_PARAM_PRETTY);
		// Only a case-insensitive "true" enables pretty output. A missing parameter or any other
		// value gives compact JSON.
		final boolean pretty = prettyParam != null && "true".equalsIgnoreCase(prettyParam.getValue());
		
		// The root gets score -1, so no score property is written for it.
		return new JSONContent(getContentType(), getCharset(), createJSONObject(resource, -1, getProfile()), pretty);
	}
	
	/**
	 * Returns a JSONObject, a JSONArray, a scalar or null, depending on the resource type. A score
	 * of -1 means the resource has no score.
	 */
	private Object createJSONObject(IResource resource, int score, Profile profile) throws TeamRepositoryException, BadRequestException {
		if (resource instanceof ICompositeResource) {
			final ICompositeResource composite = (ICompositeResource) resource;
			final JSONObject object = new JSONObject();
			// Every composite carries its own reference, so a client can follow it even when no
			// attributes are expanded.
			object.put(getQualifiedId(RDFIdentifiers.RESOURCE), getResourceReference(resource));
			
			if (composite.getReferenceTitle() != null)
				object.put(getQualifiedId(OSLCIdentifiers.LABEL), composite.getReferenceTitle());
			
			if (score > -1)
				object.put(getQualifiedId(OSLCIdentifiers.SCORE_PROPERTY), score);
			
			// With no profile or an empty one, a composite collapses to reference, label and
			// score. This is how recursion stops where the profile stops.
			if (profile == null || profile.isEmpty())
				return object;
			
			final Version version = getVersion();
			final List<IAttributeResource> attrs = composite.getAttributes();
			
			for (IAttributeResource attr : attrs) {
				// Attributes not defined for the requested version are skipped, even when the
				// profile names them.
				if (!attr.getDescriptor().matchesVersion(version))
					continue;
				
				final Property attrProperty = attr.getDescriptor().getProperty(version);
				
				if (profile.contains(attrProperty)) {
					final IResource child = composite.getChildResource(attr, getParameters());
					// The child is rendered with the sub-profile under this property, so each
					// recursion step consumes one level of the profile.
					final Profile childProfile = profile.getProfile(attrProperty);
					object.put(getQualifiedId(attrProperty), createJSONObject(child, -1, childProfile));
				}
			}
			
			return object;
		} else if (resource instanceof ICollectionResource) {
			final ICollectionResource collection = (ICollectionResource) resource;
			final ICollectionResult result = collection.getChildResources(getParameters());
			final JSONArray resources = new JSONArray();
			
			for (AnnotatedResult annotated : result.getResources()) {
				// Collection members keep their own score and share the collection's profile
				// rather than a sub-profile.
				resources.add(createJSONObject(annotated.getResource(), annotated.getScore(), profile));
			}
			
			// Query results are wrapped in an object holding results and optional paging and count
			// properties. Plain collections are returned as a bare array.
			if (result.isQueryResult()) {
				final JSONObject queryResult = new JSONObject();
				queryResult.put(getQualifiedId(OSLCIdentifiers.RESULTS_PROPERTY), resources);

				if (result.getNextLink() != null) {
					final String nextReference = getOSLCURIReference(result.getNextLink());
					queryResult.put(getQualifiedId(OSLCIdentifiers.NEXT_PROPERTY), nextReference);
				}

				if (result.getPreviousLink() != null) {
					final String previousReference = getOSLCURIReference(result.getPreviousLink());
					queryResult.put(getQualifiedId(OSLCIdentifiers.PREVIOUS_PROPERTY), previousReference);
				}

				// A total size of -1 means unknown and is omitted. Zero is still written.
				if (result.getTotalSize() > -1) {
					queryResult.put(getQualifiedId(OSLCIdentifiers.TOTAL_COUNT), result.getTotalSize());
				}

				return queryResult;				
			} else {
				return resources;
			}
		} else if (resource instanceof IComplexResource) {
			// Complex resources are always reduced to a reference, whatever the profile says.
			final JSONObject object = new JSONObject();
			object.put(getQualifiedId(RDFIdentifiers.RESOURCE), getResourceReference(resource));
			return object;			
		} else if (resource instanceof IValueResource) {
			final IValueResource value = (IValueResource) resource;
			return getValue(value);
		}
		
		// JSONContent writes a null root as the literal null.
		return null;
	}
		
	private String getQualifiedId(Property property) {
		return fNamespaceContext.qualify(property);
	}
	
	/**
	 * Maps a Java value to a JSON-compatible one. Dates become RFC 3339 strings and durations
	 * become their long value. Numbers and booleans pass through unchanged. URLs are rewritten
	 * against the repository base URL. Anything else becomes its toString text.
	 */
	private Object getValue(IValueResource valueResource) {
		final Object value = valueResource.getValue();
		if (value == null) {
			return null;
		} else if (value instanceof Date) {
			return DateUtils.formatTimeRFC3339((Date) value);
		} else if (value instanceof Duration) {
			return ((Duration) value).longValue();
		} else if (value instanceof Number || value instanceof Boolean) {
			return value;
		} else if (value instanceof URL) {
			final URL url = LabelProviderUtils.getRemoteURL((URL) valueResource.getValue(), getRepositoryBaseURL());
			// getRemoteURL may return null, and then the value is rendered as null.
			return url == null ? null : url.toString();
		} else {
			return value.toString();
		}
	}

	/**
	 * The caller has already checked that the resource is an IErrorResource. The object holds the
	 * error status and the exception's localized message under qualified keys.
	 */
	private Object renderError(IResource resource) {
		final IErrorResource error = (IErrorResource) resource;
		final JSONObject obj = new JSONObject();
		
		obj.put(getQualifiedId(OSLCIdentifiers.STATUS_PROPERTY), error.getStatus());
		obj.put(getQualifiedId(OSLCIdentifiers.MESSAGE_PROPERTY), error.getException().getLocalizedMessage());
		
		return obj;
	}
}
