package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.CustomNamespaceContext;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeTypeDescriptor;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.labelproviders.LabelProviderUtils;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.IValueResource;
import com.ibm.team.workitem.service.internal.oslc.Profile;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.resources.URIResource;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.Assert;

/**
 * Shared state and helpers for all representations of one resource within one request; the
 * resource and base URL must not be null.
 */
public abstract class AbstractResourceRepresentation implements IResourceRepresentation {

	private final String fBaseURL;
	private final IResource fResource;
	private final IResourceRequest fRequest;
	private AttributeRegistry fRegistry;
	private final ContentType fContentType;

	private CustomNamespaceContext fNamespaceContext;

	private Profile fRequestedProfile;

	public AbstractResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType, String baseURL) {
		Assert.isNotNull(resource);
		Assert.isNotNull(baseURL);
		fResource = resource;
		fRequest = request;
		// The base URL always ends in a slash, so resolving relative paths against it keeps its
		// last path segment.
		fBaseURL = ResourceUtils.assertTrailingSlash(baseURL);
		fContentType = contentType;
	}

	@Override
	public Version getVersion() {
		//not all subclass representations will implement the OSLC Core specs, in which
		//case they should override this method and throw an UnsupportedOperationException for the appropriate versions.
		//alternatively if there are several, generate the appropriate representation from the OSLC version or Content Type
		return OSLCCoreIdentifiers.VERSION_DEFAULT;
	}

	@Override
	public ContentType getContentType() {
		return fContentType;
	}

	@Override
	public Charset getCharset() {
		// Every representation is encoded in UTF-8 unless a subclass overrides this.
		return HttpUtil.CharsetEncoding.UTF8.toCharset();
	}

	protected IResource getResource() {
		return fResource;
	}

	protected String getRepositoryBaseURL() {
		return fBaseURL;
	}

	protected IResourceRequest getRequest() {
		return fRequest;
	}

	protected RequestParameters getParameters() throws BadRequestException {
		return fRequest.getParameters();
	}

	/**
	 * Returns the profile for the current request. This will never return <code>null</code> or an
	 * empty profile. If the client does not specify one explicitly, this method will return a
	 * profile containing all the possible elements.
	 *
	 * @return The profile for the current request. Never <code>null</code> nor an empty profile.
	 * @throws Profile.ProfileParseException
	 * @throws BadRequestException
	 */
	protected Profile getProfile() throws Profile.ProfileParseException, BadRequestException {
		Profile requestedProfile = getRequestedProfile();
		if (requestedProfile.isEmpty()) {
			// An empty requested profile is treated as a wildcard, so callers never see an empty
			// profile.
			requestedProfile = Profile.createWildcardProfile();
		}
		return requestedProfile;
	}

	/**
	 * Returns the profile from the client. If the client does not specify one explicitly, this
	 * method will return an empty profile.
	 *
	 * @return The profile from the client, possibly empty.
	 * @throws Profile.ProfileParseException
	 * @throws BadRequestException
	 * @see #getProfile()
	 */
	protected Profile getRequestedProfile() throws Profile.ProfileParseException, BadRequestException {
		if (fRequestedProfile == null) {
			// Parsed once and cached; parse errors are thrown again on each call until parsing
			// succeeds.
			fRequestedProfile = ResourceUtils.getProfile(getParameters(), getNamespaceContext());
		}
		return fRequestedProfile;
	}

	protected void log(String message, Throwable e) {
		WorkItemServicePlugin.getDefault().log(message, e);
	}

	protected String getResourceReference(IResource resource) throws TeamRepositoryException, BadRequestException {
		// URIResources return their own URI, while other resources get one from the base URL, and
		// failing to get one is an error.
		if (resource == null) { throw new IllegalArgumentException("resource"); } //$NON-NLS-1$

		if (resource instanceof URIResource) {
			return ((URIResource)resource).getURI().toString();
		}

		URI result = ResourceUtils.getResourceURI(getRepositoryBaseURL(), resource);

		if (result == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("AbstractResourceRepresentation.ERROR_RESOURCE_REFERENCE"), resource.getClass().getName())); //$NON-NLS-1$
		}

		return result.toString();
	}

	protected String getOSLCURIReference(URI uri) {
		return ResourceUtils.getOSLCResourceURI(getRepositoryBaseURL(), uri).toString();
	}

	/**
	 * @return Computes the request URL from the resource request. Includes query parameters.
	 *
	 * @throws TeamRepositoryException
	 * @throws BadRequestException
	 */
	protected String getRequestURL() throws TeamRepositoryException, BadRequestException {
		try {
			// Only the path is given, so the URI constructor encodes it and a path it cannot
			// accept becomes a bad request.
			String absoluteUrl = getAbsoluteURL(new URI(null, null, getRequest().getOriginalPath(), null));
			String queryPath = getRequest().getQueryPath();
			if (queryPath != null && queryPath.length() > 0) {
				absoluteUrl = new StringBuilder(absoluteUrl).append("?").append(queryPath).toString(); //$NON-NLS-1$
			}
			return absoluteUrl;
		}
		catch (URISyntaxException e) {
			throw new BadRequestException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @param uri
	 * @return an absolute URL using the repository base URL
	 */
	protected String getAbsoluteURL(URI uri) {
		URI base = URI.create(getRepositoryBaseURL());
		// An absolute uri is returned unchanged, while a relative one is resolved against the base
		// URL.
		return base.resolve(uri).toString();
	}

	protected AttributeRegistry getAttributeRegistry() {
		if (fRegistry == null) {
			fRegistry = AttributeRegistry.getInstance();
		}
		return fRegistry;
	}

	/**
	 * @return the namespaces for this representation
	 */
	protected CustomNamespaceContext getNamespaceContext() {
		//this needs to be lazily instantiated, because the initialization needs an initialized instance to determine the namespaces.
		if (fNamespaceContext == null) {
			//need to get the type from the resource type, because some IResources are derivatives of IValueResources
			//for example it is valid for an attribute to have a value that's a resource, the AttributeValue resource would be an IValueResource
			//but the attribute is an instance of ChangeRequest for owner.
			fNamespaceContext = getAttributeRegistry().getNamespaceContext(getResource().getType(), getVersion());
		}
		return fNamespaceContext;
	}

	/**
	 * @param valueResource
	 * @return the value as a string
	 */
	protected String getContent(IValueResource valueResource) {
		Object value = valueResource.getValue();

		// Null becomes an empty string, dates are RFC 3339, and durations are a long count. A URL
		// is mapped to a remote URL and can yield null.
		if (value == null) {
			return ""; //$NON-NLS-1$
		} else if (value instanceof Date) {
			return DateUtils.formatTimeRFC3339((Date)value);
		} else if (value instanceof Duration) {
			return String.valueOf(((Duration)valueResource.getValue()).longValue());
		} else if (value instanceof URL) {
			URL remoteURL = LabelProviderUtils.getRemoteURL((URL)valueResource.getValue(), getRepositoryBaseURL());
			return remoteURL == null ? null : remoteURL.toString();
		}

		return value.toString();
	}


	@Override
	public String getRepresentationURL() {
		//subclasses should override if they want it set
		return null;
	}

	/**
	 * Checks whether or not the provided attribute has a resource value.
	 *
	 * @param attributeDescriptor
	 * @return
	 */
	protected boolean isResourceType(IAttributeDescriptor attributeDescriptor) {
		// An unknown type, where the descriptor is null, counts as a resource.
		IAttributeTypeDescriptor typeDescriptor = getAttributeRegistry().getTypeDescriptor(attributeDescriptor.getAttributeType());

		// all types other than literal types are assumed to be resources
		if (typeDescriptor != null && typeDescriptor.isLiteralType()) {
			return false;
		}

		return true;
	}

	/**
	 * Checks whether or not the provided attribute should be represented as a reference even though
	 * it may be inlined according to OSLC rules.
	 *
	 * @param attributeDescriptor The attribute descriptor for an attribute that may be represented
	 *                            as a child or a reference.
	 * @return <code>true</code> if the attribute should be represented as a reference,
	 *         <code>false</code> otherwise.
	 */
	protected boolean isReferenceRepresentation(IAttributeDescriptor attributeDescriptor) {
		if (isResourceType(attributeDescriptor)) {
			String representation = attributeDescriptor.getRepresentation();
			// Only resource attributes that state a representation can be marked reference, and
			// only by the exact value reference.
			if (representation != null && representation.length() > 0) {
				return "reference".equals(representation); //$NON-NLS-1$
			}
		}

		return false;
	}

	/**
	 * Returns the entity tag &lt;ETag&gt; for the current request.
	 */
	@Override
	public String getETag() throws TeamRepositoryException, BadRequestException {
		return generateETag();
	}

	/**
	 * Returns the max age of the current request.
	 */
	@Override
	public int getMaxAge() throws TeamRepositoryException, BadRequestException {
		return getResource().getMaxAge();
	}

	/**
	 * Returns the last modification time for the current request.
	 */
	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		return getResource().getLastModified();
	}

	/**
	 * Generates an entity tag (&lt;ETag&gt;) from the requested resource.
	 *
	 * The algorithm used by default generates a UUID using a simple digest of the etag, content
	 * type, selector and OSLC version.
	 *
	 * @return The quoted ETag value.
	 * @throws TeamRepositoryException
	 * @throws BadRequestException
	 */
	protected String generateETag() throws TeamRepositoryException, BadRequestException {
		// A resource with no ETag of its own yields no computed tag; the null goes straight to
		// quoteEtag.
		String eTag = getResource().getETag();
		if (eTag != null) {
			eTag = HttpUtils.stripQuotes(eTag);

			// in most cases, the eTag is specific to the content type
			ContentType contentType = getContentType();
			if (contentType == null) {
				contentType = ContentType.UNKNOWN;
			}
			List<String> varyHeadersValues = new ArrayList<String>();
			varyHeadersValues.add(contentType.getMimeType());
			String selector = contentType.getSelector();
			if (selector != null && !selector.isEmpty()) {
				varyHeadersValues.add(selector);
			}

			// A fixed version of this representation is preferred, while ANY_VERSION or null falls
			// back to the version of the request.
			Version version = (getVersion()!= null && !getVersion().equals(OSLCCoreIdentifiers.ANY_VERSION)) ? getVersion() : getRequest().getOSLCVersion();
			if (version != null) {
				varyHeadersValues.add(version.getIdentifier());
			}

			// For example, etag abc with application/json and version 2.0 becomes
			// abc_application/json_2.0. That string is hashed into a name-based UUID so that each
			// variant of the content gets its own tag.
			StringBuilder buffer = new StringBuilder();
			buffer.append(eTag);
			for (String varyHeaderValue : varyHeadersValues) {
				buffer.append("_"); //$NON-NLS-1$
				buffer.append(varyHeaderValue);
			}

			try {
				// UTF-8 is always supported, so this catch is only needed for the checked
				// exception.
				eTag = UUID.nameUUIDFromBytes(buffer.toString().getBytes("UTF-8")).toString(); //$NON-NLS-1$
			}
			catch (UnsupportedEncodingException e) {
				throw new TeamRepositoryException(e);
			}
		}
		return ResourceUtils.quoteEtag(eTag);
	}

	/**
	 * Returns the Content Disposition.
	 */
	@Override
	public String getContentDisposition() {
		return null;
	}

	/**
	 * Returns the Content Length.
	 */
	@Override
	public String getContentLength() {
		return null;
	}
}
