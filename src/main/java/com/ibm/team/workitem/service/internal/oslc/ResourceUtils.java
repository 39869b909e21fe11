/*
 * Static helpers for the OSLC resource layer. They map failures to HTTP status codes, build
 * localized error messages, and parse request values (booleans, UUIDs, integers, RFC 3339 times,
 * item handles), raising BadRequestException on bad input. They also convert between URIs,
 * resource paths and item handles. getItemHandleFromPath tries a chain of lookups in turn:
 * contributor service, registered OSLC resource path, repository location, then bare UUID, each
 * only while earlier steps found nothing. The URI builders join a base URI, a service alias and a
 * relative resource URI through assertTrailingSlash and URI.resolve. One shared default namespace
 * context turns prefixed names into Property objects for parameters and profiles.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.CustomNamespaceContext;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.Namespaces;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.UnsupportedVersionException;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.internal.oslc.mappings.IAttributeTypeIdentifiers;
import com.ibm.team.workitem.service.internal.oslc.resources.ItemResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.NamespaceContext;

public class ResourceUtils {

	/**
	 * 60 * 60 * 24 * 365 = 31,536,000, a 365-day year with no leap day.
	 */
	public static final int SECONDS_PER_YEAR = 60 * 60 * 24 * 365;
	
	/**
	 * Unwraps one level of InternalServerError so that the wrapped cause decides the status, e.g.
	 * one wrapping StaleDataException gives 409; one without a cause is checked as itself. Checks
	 * run top to bottom and the first match wins, with 500 for anything unmatched. Both media-type
	 * exceptions extend BadRequestException, so their checks must stay above the
	 * BadRequestException check or they would come out as 400.
	 */
	public static int getHttpStatus(Throwable e){
	    if(e instanceof InternalServerError && e.getCause() != null)
	        e = e.getCause();
	    if(e instanceof ItemNotFoundException || e instanceof ContentNotFound)
	    	return 404;
	    if(e instanceof UnsupportedMediaTypeException)
	        return 415;
	    if(e instanceof UnacceptableMediaTypeException || e instanceof UnsupportedVersionException)
	        return 406;
	    if(e instanceof ConflictException)
	        return 409;
	    if(e instanceof BadRequestException)
	        return 400;
	    if(e instanceof TeamOperationCanceledException)
	        return 403;
	    if(e instanceof PermissionDeniedException)
	    	return 403;
	    if(e instanceof LicenseNotGrantedException)
	        return 403;
	    if(e instanceof StaleDataException)
	        return 409;
	    if (e instanceof UnsupportedOperationException)
	        return 405;
	    if (e instanceof Profile.ProfileParseException) 
	    	return 400;
	    return 500;
	}
	
	/**
	 * Each message helper fills the placeholders of a localized client pattern with its arguments,
	 * in order, through NLS.bind.
	 */
	public static String getNotFoundMessage(String pattern) {
	    return NLS.bind(Messages.getClientString("ResourceUtils.NOT_FOUND"), pattern); //$NON-NLS-1$
	}

	public static String getBadRequestMessage(String pattern, String name) {
	    return NLS.bind(Messages.getClientString("ResourceUtils.ILLEGAL_ARGUMENT"), pattern, name); //$NON-NLS-1$
	}

	public static String getMissingParameterMessage(String name) {
	    return NLS.bind(Messages.getClientString("ResourceUtils.MISSING_PARAMETER"), name); //$NON-NLS-1$
	}
	

	public static String getIllegalValueMessage(String value) {
	    return NLS.bind(Messages.getClientString("ResourceUtils.ILLEGAL_VALUE"), value); //$NON-NLS-1$
	}
	
	public static String getUnknownAttributeMessage(String value) {
	    return NLS.bind(Messages.getClientString("ResourceUtils.UNKOWN_PROPERTY"), value); //$NON-NLS-1$
	}
	


	/**
	 * Matching ignores case, so "TRUE" and "False" are accepted. Any other text, including null
	 * (equalsIgnoreCase returns false for it), becomes a BadRequestException.
	 */
	public static Boolean getBoolean(String boolString) throws BadRequestException {
	    if ("true".equalsIgnoreCase(boolString)) //$NON-NLS-1$
	        return true;
	    if ("false".equalsIgnoreCase(boolString)) //$NON-NLS-1$
	        return false;
	    throw new BadRequestException(Messages.getClientString("ResourceUtils.ILLEGAL_BOOLEAN"), null); //$NON-NLS-1$
	}

	/**
	 * Produces "itemId" or "itemId,stateId", the two forms getHandle parses back. The state part
	 * is added only when it is requested and the handle actually carries a state id.
	 */
	public static String getHandleString(IItemHandle handle, boolean includeState) {
	    if(handle.getStateId() != null && includeState)
	        return String.format("%s,%s", handle.getItemId().getUuidValue(), handle.getStateId().getUuidValue()); //$NON-NLS-1$
	    return handle.getItemId().getUuidValue();
	}
	
	/**
	 * Accepts "item" or "item,state" UUID strings. Null or empty input, and more than two
	 * comma-separated fields, are rejected before any parsing. split drops trailing empty strings,
	 * so "x," yields one field and is read as item-only. A malformed UUID's
	 * IllegalArgumentException is wrapped as a bad request that quotes the whole input.
	 */
	public static IItemHandle getHandle(IItemType type, String handle) throws BadRequestException {
		if(handle == null || handle.length() == 0)
			throw new BadRequestException(Messages.getClientString("ResourceUtils.EMPTY_VALUE")); //$NON-NLS-1$
	    String[] fields = handle.split(","); //$NON-NLS-1$
	    if(fields.length > 2)
	        throw new BadRequestException(Messages.getClientString("ResourceUtils.ILLEGAL_HANDLE")); //$NON-NLS-1$
	    UUID itemId, stateId;
	    try{
	        itemId = UUID.valueOf(fields[0]);
	        stateId = fields.length == 2 ? UUID.valueOf(fields[1]) : null;
	        return type.createItemHandle(itemId, stateId);
	    } catch(IllegalArgumentException e) {
	    	throw new BadRequestException(NLS.bind(Messages.getClientString("ResourceUtils.ILLEGAL_UUID"), handle), e);
	    }
	}
	
	/**
	 * Turns UUID.valueOf's IllegalArgumentException into a bad request that quotes the value.
	 */
	public static UUID getUUID(String value) throws BadRequestException {
	    try{
	        return UUID.valueOf(value);
	    } catch(IllegalArgumentException e) {
	    	throw new BadRequestException(NLS.bind(Messages.getClientString("ResourceUtils.ILLEGAL_UUID"), value), e);
	    }
	}

	
	/**
	 * Values outside the int range, such as "2147483648", and null both make parseInt throw
	 * NumberFormatException, so they end up as a bad request.
	 */
	public static int getInteger(String value) throws BadRequestException {
	    try {
	        return Integer.parseInt(value);
	    } catch(NumberFormatException e) {
	    	throw new BadRequestException(NLS.bind(Messages.getClientString("ResourceUtils.ILLEGAL_INT"), value), e);
	    }
	}
	
	/**
	 * A parse failure becomes a bad request with a fixed message that does not repeat the value.
	 */
	public static Timestamp getTimestampRFC3339(String value) throws BadRequestException {
	    try {
	        return DateUtils.parseTimeRFC3339(value);
	    } catch (ParseException e) {
	        throw new BadRequestException(Messages.getClientString("ResourceUtils.NOT_RFC3339"), e); //$NON-NLS-1$
	    }
	}

	/**
	 * Returns null for null or empty input. Text that fails to parse is retried once after
	 * UriUtil.encode, and null is returned if that also fails, so syntax errors never escape to
	 * the caller.
	 */
	public static URI createURI(String uri) {
	    URI result = null;
	    if (uri != null && uri.length() > 0) {
	        try {
	            result = new URI(uri);
	        } catch (URISyntaxException e) {
	            // maybe contains characters that must be escaped
	            try {
	                result = new URI(UriUtil.encode(uri));
	            } catch (URISyntaxException e2) {
	                return null;
	            }
	        }
	    }
	    return result;
	}
	
	/**
	 * Marker within a URI path; everything after its first occurrence is treated as a resource
	 * path.
	 */
	private final static String SERVICE_SEGMENT = "/oslc/"; //$NON-NLS-1$

	public static IPath getResourcePath(String uri) {
	    if (uri == null || uri.indexOf('/') == -1)
	        return null;
	    URI ref = createURI(uri);
	    if (ref == null) 
	    	return null;

	    String path = ref.getPath();
	    int pos = path.indexOf(SERVICE_SEGMENT);
	    if(pos > -1) {
	        path = path.substring(pos + SERVICE_SEGMENT.length());
	        IPath resourcePath = new Path(path);
	        if(ResourceHandlerRegistry.getInstance().isResourcePath(resourcePath))
	            return resourcePath;
	    }
	    return null;
	}
	
	/**
	 * Gives the last segment of a recognized resource path, e.g. "123" for
	 * ".../oslc/workitems/123". Anything else comes back unchanged, so a bare id passes straight
	 * through.
	 */
	public static String getIdFromPath(String uri) {
	    IPath resourcePath = getResourcePath(uri);
	    if(resourcePath != null)
	        return resourcePath.lastSegment();
	    return uri;
	}

	/**
	 * Only the attribute type "contributor" selects an item type. Any other value gives a null
	 * type, which turns off both the contributor-service lookup and the bare-UUID fallback in the
	 * overload.
	 */
	public static IItemHandle getItemHandleFromPath(String uri, String attributeType, 
	        IAuditableCommon auditableCommon, IContributorService contributorService)
	        throws BadRequestException, TeamRepositoryException {
	    IItemType itemTypeId = "contributor".equals(attributeType) ? IContributor.ITEM_TYPE : null; //$NON-NLS-1$
	    return getItemHandleFromPath(uri, itemTypeId, auditableCommon, contributorService);
	}
	
	public static IItemHandle getItemHandleFromPath(String uri, IItemType itemType, 
	        IAuditableCommon auditableCommon, IContributorService contributorService)
	        throws BadRequestException, TeamRepositoryException {
	    IItemHandle itemHandle = null;
	    // The contributor service is asked only for the contributor type, and a match ends the
	    // search at once.
	    if (IContributor.ITEM_TYPE.equals(itemType)) {
	        // checking if the URI references a contributor via the contributor service
	        itemHandle = contributorService.getContributorForURI(uri);
	        if(itemHandle != null)
	            return itemHandle;
	    }
	    // checking if the URI references an OSLC item
	    IPath resourcePath = getResourcePath(uri);
	    // The registry resolves the path with empty request parameters, and only an ItemResource
	    // yields a handle; other resource kinds leave the search going.
	    if(resourcePath != null) {
	        IResource resource = ResourceHandlerRegistry.getInstance()
	                .getResource(resourcePath, RequestParameters.EMPTY);
	        if(resource instanceof ItemResource)
	            itemHandle = ((ItemResource)resource).getItemHandle();
	    }
	    // checking if the URI references an item location
	    if(itemHandle == null) {
    	    // A URI that does not parse is ignored so the UUID fallback can still run.
    	    try {
    	        Location location = Location.location(new URI(uri));
    	        // An item-id location carries its handle directly. A named location is resolved
    	        // through the repository, with a profile limited to the state id and item id
    	        // because only a handle is needed.
    	        if(location.isItemOid())
    	            itemHandle = location.getItemHandle();
    	        else if(location.isNamed()) {
                    ItemProfile<?> itemProfile = ItemProfile.createProfile(location.getItemType(), 
                            new String[] {IAuditable.STATE_ID_PROPERTY, IItem.ITEM_ID_PROPERTY});
                    itemHandle = auditableCommon.resolveAuditableByLocation(location, itemProfile, null);
    	        }
    	    } catch (URISyntaxException e) {}
	    }
	    // checking if the URI could be an UUID
	    if (itemHandle == null && itemType != null) {
	        // A raw UUID is accepted only when the item type is known, since a handle cannot be
	        // built without one. An invalid UUID leaves the result null.
	        try {
	            UUID uuid = UUID.valueOf(uri);
	            itemHandle = itemType.createItemHandle(uuid, null);
	        } catch(IllegalArgumentException e) {}
	    }
	    // Null when none of the lookups matched.
	    return itemHandle;
	}
	
	/**
	 * Wraps the bundle activator's start time, in milliseconds, as a Timestamp.
	 */
	public static Timestamp getServerStartTime() {
	    return new Timestamp(RepoServiceBundleActivator.getStartTime());
	}
	
	/**
	 * The order decides the URI. A paged resource always links its current page under "oslc", even
	 * if it is also complex. A complex resource with a location links that location under
	 * "resource". Otherwise the resource's own URI is used under "oslc". A null resource or a null
	 * URI gives null.
	 */
	public static URI getResourceURI(String baseURI, IResource resource)
	        throws TeamRepositoryException, BadRequestException {
	    if(resource == null)
	        return null;
	    if(resource instanceof IPagedResource)
	        // do not use create complex resource link, only paging URLs are allowed
	        return createServiceAliasReference(baseURI, "oslc", ((IPagedResource) resource).getCurrentPage()); //$NON-NLS-1$
	    if(resource instanceof IComplexResource) {
	        Location location = ((IComplexResource) resource).getLocation();
	        if(location != null) {
	            // resource should be accessible via its location
                return createServiceAliasReference(baseURI, "resource", location.toRelativeUri()); //$NON-NLS-1$
	        }
	    }
	    if (resource.getURI() != null)
	        return createServiceAliasReference(baseURI, "oslc", resource.getURI()); //$NON-NLS-1$
	    return null;
	    
	}

	/**
	 * Null-tolerant shortcut that places a resource URI under the "oslc" alias.
	 */
	public static URI getOSLCResourceURI(String baseURI, URI resourceURI) {
	    if(resourceURI != null)
            return createServiceAliasReference(baseURI, "oslc", resourceURI); //$NON-NLS-1$
	    return null;
	}

	public static URI createServiceAliasReference(String baseURI, String serviceAlias, URI resourceURI) {
	    baseURI = assertTrailingSlash(baseURI);
	    serviceAlias = assertTrailingSlash(serviceAlias);
	    URI base = URI.create(baseURI);
	    return base.resolve(serviceAlias).resolve(resourceURI);
	}
	
	/**
	 * Looks up the registered path template for pathId and binds its "id" variable to the item's
	 * UUID. With a template "workitems/{id}" the bound path is "workitems/<uuid>". The context
	 * keeps both the bound path and the template.
	 */
	public static ResourceContext createItemContext(String pathId, IItemHandle handle) {
	    Map<String, String> variableMap = new HashMap<String, String>();
	    variableMap.put("id", handle.getItemId().getUuidValue()); //$NON-NLS-1$
	    VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(pathId);
	    IPath path = variablePath.bind(variableMap);
	    return new ResourceContext(path, variablePath.getVariablePath());
	}

	/**
	 * True only when JSON or XML is requested and the user agent exactly equals the fixed client
	 * class name. The agent is read from "http.useragent" first and from "User-Agent" only when
	 * that header is absent.
	 */
	public static boolean avoidClash(HttpServletRequest request) {
	    // avoid clash between OSLC accept header and repo services
	    HttpUtil.MediaType mt = ServerHttpUtil.getRequestedRepresentation(request);
	    if (HttpUtil.MediaType.JSON != mt && HttpUtil.MediaType.XML != mt)
	        return false;
	    String userAgent = request.getHeader("http.useragent");
	    if (userAgent == null)
	        userAgent = request.getHeader("User-Agent");
	    if("com.ibm.team.repository.transport.client.TeamRestServiceClient".equals(userAgent))
	        return true;
	    return false;
	}
	
	/**
	 * "a" becomes "a/" and "" becomes "/", while "a/" is returned as is.
	 */
	public static String assertTrailingSlash(String uri) {
	    if (uri.length() == 0 || uri.charAt(uri.length() - 1) != '/')
	        return uri + '/';
	    return uri;
	}
	
	/**
	 * Strips one slash only, so "//x" becomes "/x".
	 */
	public static String removeLeadingSlash(String uri) {
	    if (uri.length() > 0 &&  uri.charAt(0) == '/')
	        return uri.substring(1);
	    return uri;
	}

	/**
	 * Null-tolerant equality: two nulls are equal, and one null is never equal to a string.
	 */
	public static boolean safeEquals(String s1, String s2) {
	    if (s1 == s2)
	        return true;
	    if (s1 != null && s2 != null && s1.equals(s2))
	        return true;
	    return false;
	}
	
    
    /**
     * A single static context, shared by every call to the one-argument createProperty.
     */
    private static final CustomNamespaceContext NS_CONTEXT=Namespaces.createDefaultContext();
    
    public static Property createProperty(String qname) {
        return createProperty(qname, NS_CONTEXT);
    }
    
    /**
     * Trims the name and splits it at the first colon. "p:title" becomes namespace-of-p plus
     * "title" when the context knows p. An unknown prefix, or a name without a colon, yields a
     * Property built from the whole trimmed string, e.g. "foo:bar" stays "foo:bar".
     */
    public static Property createProperty(String qname, NamespaceContext context) {
        qname = qname.trim();
        int prefixEnd = qname.indexOf(':');
        if (prefixEnd != -1) {
            String prefix = qname.substring(0, prefixEnd);
            String localPart = qname.substring(prefixEnd + 1);
            String namespaceUri = context.getNamespaceURI(prefix);
            if(namespaceUri != null)
                return new Property(namespaceUri, localPart);
        }
        return new Property(qname);
    }
    
    /**
     * Picks the first selection parameter present, trying OSLCIdentifiers.PARAM_PROPERTIES, then
     * the core properties parameter, then core select. When the request supplies prefix
     * definitions they are used and the given context is ignored. With no selection parameter the
     * profile is empty. A parse failure propagates as ProfileParseException, which getHttpStatus
     * maps to 400.
     */
    public static Profile getProfile(RequestParameters parameters, NamespaceContext context) 
            throws Profile.ProfileParseException, BadRequestException {
        Profile profile;
        IRequestParameter selectManifestProperties = parameters.getParameter(OSLCIdentifiers.PARAM_PROPERTIES);
        if(selectManifestProperties == null)
            selectManifestProperties = parameters.getParameter(OSLCCoreIdentifiers.PARAM_PROPERTIES);
        if(selectManifestProperties == null)
            selectManifestProperties = parameters.getParameter(OSLCCoreIdentifiers.PARAM_SELECT);
        IRequestParameter selectManifestPropertiesPrefix = parameters.getParameter(OSLCCoreIdentifiers.PARAM_PREFIX);
        if (selectManifestProperties != null) { 
            if(selectManifestPropertiesPrefix != null)
                profile = Profile.parseWithPrefixDefs(selectManifestProperties.getValue(), selectManifestPropertiesPrefix.getValue());
            else
                profile = Profile.parse(selectManifestProperties.getValue(), context);
        } else
            profile = Profile.createEmptyProfile();
        return profile;
    }
    
    /**
     * Buffers the whole content in memory, then decodes it with the content's own charset.
     */
    public static String toString(IResponseContent content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        content.write(out);
        return out.toString(content.getCharset().name()); 
    }

    /**
     * The attribute type of the items referenced at the end point: the item type's name with a
     * small first letter ("workItem"), or "item" where the end point references URIs.
     */
    public static String getAttributeType(IEndPointDescriptor endPoint) {
        IItemType itemType = endPoint.getReferencedItemType();
        if (itemType == null)
            return IAttributeTypeIdentifiers.ITEM;
        String name = itemType.getName();
        // Only the first character is lowered, so "Contributor" becomes "contributor", the value
        // getItemHandleFromPath checks for.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static final String QUOTE = String.valueOf('"');
    /**
     * Null and empty tags are returned untouched, as are tags already enclosed in double quotes.
     * Otherwise abc becomes "abc".
     */
    public static String quoteEtag(String etag) {
        if (etag == null || etag.isEmpty())
            return etag;
        else if (etag.startsWith(QUOTE) && etag.endsWith(QUOTE))
            return etag;
        else
            return new StringBuilder(QUOTE).append(etag).append(QUOTE).toString();
    }
}
