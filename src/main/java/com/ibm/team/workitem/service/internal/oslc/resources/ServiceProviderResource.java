package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.oslc.OSLCCMIdentifiersV2;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IPublisherInfo;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.ItemServiceDescriptionRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;
import com.ibm.team.workitem.service.internal.oslc.representations.OSLCCoreServiceProviderJSONRepresentation;
import com.ibm.team.workitem.service.internal.oslc.representations.OSLCCoreServiceProviderRDFRepresentation;
import com.ibm.team.workitem.service.internal.oslc.representations.XMLServiceProviderRepresentation;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves a project area's OSLC service provider document. The project area comes from the
 * "projectAreaId" path variable and is resolved once per resource instance, then reused by title,
 * description and URI building.
 */
public class ServiceProviderResource extends Resource {

	/**
	 * Must match the variable name in the path registered under HANDLER_ID, or createPath binds
	 * nothing and getProjectAreaHandle finds no id.
	 */
	private static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$

	// The id of the ItemServiceDescriptor provider
	private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workitem.serviceDescriptors"; //$NON-NLS-1$

	// Constants:
	public static final String PLACEHOLDER_ID = "{projectAreaId}"; //$NON-NLS-1$
	/**
	 * Checked before PLACEHOLDER_ID in createURI; a pattern holding both only gets the name
	 * replaced.
	 */
	public static final String PLACEHOLDER_NAME = "{projectAreaName}"; //$NON-NLS-1$


	// Configuration: the icon for a contributor
	private static final URI CONTRIBUTOR_ICON = URI.create("web/com.ibm.team.rtc.web/ui/graphics/UICustomizations/RationalTeamConcert.ico"); //$NON-NLS-1$

	// Configuration: the work item facade:
	private final IWorkItemCommon fWorkItemCommon;

	// The configured URL for the project area:
	private final String fProjectAreaURL;

	// The configured URL for the consumer registry:
	private final String fConsumerRegistry;

	// lazy-loaded project area:
	private IProjectArea fProjectArea;

	/**
	 * projectAreaURL and consumerRegistry are configuration patterns that may contain the
	 * placeholders above; they are resolved only when the URI getters are called.
	 */
	public ServiceProviderResource(
			ResourceContext context,
			IWorkItemCommon workItemCommon,
			String projectAreaURL,
			String consumerRegistry) {
		super(context, "serviceDescriptor"); //$NON-NLS-1$
		fWorkItemCommon = workItemCommon;
		fProjectAreaURL = projectAreaURL;
		fConsumerRegistry = consumerRegistry;
	}

	/**
	 * Creates a path that points to the service provider resource of the specified project area handle.
	 *
	 * @param projectAreaHandle a project area handle.
	 * @return a path that points to the service provider resource of the project area referenced by the given handle.
	 */
	public static IPath createPath(IProjectAreaHandle projectAreaHandle) {
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put(VAR_PROJECT_AREA_ID, projectAreaHandle.getItemId().getUuidValue());
		// The registered path for HANDLER_ID is the template, and binding the project area's UUID
		// to VAR_PROJECT_AREA_ID makes it concrete.
		VariablePath path = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
		return path.bind(valueMap);
	}

	/**
	 * @return the uri to the service provider detail page defined in the server's configuration.
	 */
	public URI getDetailsURI() throws TeamRepositoryException, BadRequestException {
		// Resolved relative form without a leading '/', for example "/pa/{projectAreaId}" becomes
		// "pa/<uuid>".
		return createURI(fProjectAreaURL);
	}

	/**
	 * @return the uri to the consumer registry defined in the server's configuration.
	 */
	public URI getConsumerRegistryURI() throws TeamRepositoryException, BadRequestException {
		return createURI(fConsumerRegistry);
	}

	public List<IItemServiceDescription> getItemServiceDescriptors() throws BadRequestException, TeamRepositoryException {
		return ItemServiceDescriptionRegistry.getInstance().getItemServiceDescriptions(getProjectArea());
	}

	/**
	 * Resolves the project area on first use and caches it; a failed resolve leaves the field
	 * null, so the next call tries again.
	 */
	protected IProjectArea getProjectArea() throws TeamRepositoryException, BadRequestException {
		if (fProjectArea == null) {
			fProjectArea = (IProjectArea) fWorkItemCommon.getAuditableCommon().resolveAuditable(getProjectAreaHandle(), ItemProfile.PROJECT_AREA_DEFAULT, null);
		}
		return fProjectArea;
	}

	/**
	 * Throws BadRequestException when the path variable does not yield a project area handle,
	 * which is passed on to every caller that needs the project area.
	 */
	protected IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
		return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable(
				VAR_PROJECT_AREA_ID));
	}

	@Override
	public IResourceRepresentation getRepresentation(IResourceRequest request) throws UnacceptableMediaTypeException {
		List<ContentType> requestedTypes = request.getRequestedContentTypes();
		// For OSLC Core 2.0, the first requested type that matches wins, so the client's order
		// decides between JSON and RDF/XML. Any other or absent version gets only the legacy XML
		// service document.
		if (OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(request.getOSLCVersion())) {
			// OSLC-Core-Version: 2.0
			for (ContentType requestedType : requestedTypes) {
				if (ContentType.JSON.sameMimeType(requestedType) || ContentType.JSON_DEPRECATED.sameMimeType(requestedType)) {
					return new OSLCCoreServiceProviderJSONRepresentation(this, request, getRequestRepositoryURI());
				}
				// The RDF representation gets the matched type, so it can answer in the same
				// flavour the client asked for.
				if (ContentType.RDF.sameMimeType(requestedType) || ContentType.XML.sameMimeType(requestedType)
						|| ContentType.XML_APP.sameMimeType(requestedType)) {
					return new OSLCCoreServiceProviderRDFRepresentation(this, request, requestedType, getRequestRepositoryURI());
				}
			}
		} else {
			// The legacy form checks for exact list membership, not sameMimeType, so parameters on
			// the media type can prevent a match.
			if (requestedTypes.contains(ContentType.OSLC_SERVICE_XML) || requestedTypes.contains(ContentType.XML)) {
				return new XMLServiceProviderRepresentation(this, request, getRequestRepositoryURI());
			}
		}
		// no representations available that the client can process:
		throw new UnacceptableMediaTypeException(requestedTypes.toString());
	}

	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return getProjectArea().getName();
	}

	public String getDescription() throws TeamRepositoryException, BadRequestException {
		return NLS.bind(Messages.getClientString("ServiceDescriptorsResource.SERVICE_DESCRIPTION_PROJECT"), getProjectArea().getName()); //$NON-NLS-1$
	}

	/**
	 * @return	a title for the contributor/owner of the service provider
	 */
	public String getContributorTitle() {
		return Messages.getClientString("ServiceDescriptorsResource.RTC_WORK_ITEMS"); //$NON-NLS-1$
	}

	public String getContributorIdentifier() {
		return "com.ibm.team.workitem"; //$NON-NLS-1$
	}

	public URI getContributorIcon() {
		return CONTRIBUTOR_ICON;
	}

	/**
	 * @return	the default publisher info for the CM service provider
	 */
	public IPublisherInfo getPublisherInfo() {
		return new CMPublisherInfo();
	}

	/**
	 * Holds the who-am-i entry only when its URI can be built; on TeamRepositoryException or
	 * BadRequestException the map is returned empty, so the provider document is still served
	 * without it.
	 */
	public Map<Property, URI> getCustomElements() {
		Map<Property, URI> custom = new HashMap<Property, URI>();
		// add who-am-i:
		try {
			VariablePath path = ResourceHandlerRegistry.getInstance().getPath("com.ibm.team.repository.resourceHandler.whoami"); //$NON-NLS-1$
			// Goes through createURI to strip a leading '/' and fill placeholders before resolving
			// against the request repository URI.
			URI whoAmIURI = createURI(path.getVariablePath().toString());
			URI resolvedWhoAmIURI = ResourceUtils.getOSLCResourceURI(getRequestRepositoryURI(), whoAmIURI);
			custom.put(OSLCCMIdentifiersV2.WHO_AM_I, resolvedWhoAmIURI);	
		} catch (TeamRepositoryException e) {
			// ignore error
		} catch (BadRequestException e) {
			// ignore error
		}
		return custom;
	}

	/**
	 * Creates a URI from an URI pattern. In case the URI pattern contains one of the variables
	 * <code>{projectAreaName}</code> or <code>{projectAreaId}</code>, then these will be resolved
	 * to the project area name or project area id of this service provider.
	 *
	 * @param uriPattern a URI pattern that might contain variables <code>{projectAreaName}</code> or <code>{projectAreaId}</code>.
	 * @throws BadRequestException
	 * @throws TeamRepositoryException
	 * @return the resolved URI without a leading '/'
	 */
	protected URI createURI(String uriPattern) throws TeamRepositoryException, BadRequestException {
		// Only one placeholder kind is replaced, name first. The name is URL-encoded, and the UUID
		// is put in as it is. A null uriPattern throws NullPointerException, so missing
		// configuration fails here.
		try {
			String pattern = uriPattern;
			if (uriPattern.contains(PLACEHOLDER_NAME))
				pattern = uriPattern.replace(PLACEHOLDER_NAME, HttpUtils.urlEncode(getProjectArea().getName()));
			else if (uriPattern.contains(PLACEHOLDER_ID))
				pattern = uriPattern.replace(PLACEHOLDER_ID, getProjectAreaHandle().getItemId().getUuidValue());
			// if pattern starts with character '/', then remove it
			if (pattern.startsWith("/")) //$NON-NLS-1$
				pattern = pattern.substring(1);
			return new URI(pattern);
		} catch (URISyntaxException e) {
			// Malformed patterns are reported as TeamRepositoryException, not BadRequestException,
			// because the pattern comes from server configuration.
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Assumes the work item facade's auditable common is the server-side IAuditableServer; the
	 * cast fails otherwise.
	 */
	private String getRequestRepositoryURI() {
		IAuditableServer auditableServer = (IAuditableServer) fWorkItemCommon.getAuditableCommon();
		return auditableServer.getRequestRepositoryURI();
	}

}
