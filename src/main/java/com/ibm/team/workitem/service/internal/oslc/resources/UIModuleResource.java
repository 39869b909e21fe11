/*
 * Serves a delegated UI module for a project area through a path with projectAreaId and moduleId
 * variables, and createPath fills these into the path registered for this handler. createResource
 * reads the work item type from the first parameter set, creates an unsaved work item and stores
 * it as a draft through WorkItemDraftResource. It then answers with a URIResource pointing at the
 * module URL, which carries the draft id and the project area id. The resource is its own
 * representation, which supplies only a URL under the ajax modules prefix. Listing gives an empty
 * collection, and update is not supported.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A UI module through the OSLC delegated UI
 */
public class UIModuleResource extends Resource implements ICollectionResource, IResourceRepresentation {

	/**
	 * Registry key for the path template that createPath binds.
	 */
	private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.delegated.ui"; //$NON-NLS-1$
	/**
	 * Path variable holding the project area UUID string, which getProjectAreaHandle reads back.
	 */
	private static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$
	private static final String VAR_MODULE_ID = "moduleId"; //$NON-NLS-1$
	/**
	 * Relative prefix with a trailing slash. It gets a leading slash for the representation URL
	 * but none when it is resolved against the repository URI.
	 */
	private static final String AJAX_MODULES = "_ajax-modules/"; //$NON-NLS-1$

	/**
	 * Service consumer handed on to each draft resource that createResource builds.
	 */
	private final AbstractService fService;
	private final WorkItemServer fWorkItemServer;
	/**
	 * Locale handed on to each draft resource that createResource builds.
	 */
	private final Locale fLocale;

	/**
	 * Construct a {@link UIModuleResource}.
	 * @param context a {@link ResourceContext resource context}
	 * @param locale the context locale
	 * @param workItemServer the {@link WorkItemServer}
	 * @param serviceHelper the service consumer
	 */
	public UIModuleResource(ResourceContext context, Locale locale, WorkItemServer workItemServer, AbstractService serviceHelper) {
		super(context, "workItem"); //$NON-NLS-1$
		fWorkItemServer = workItemServer;
		fService = serviceHelper;
		fLocale = locale;
	}

	/**
	 * Create a path for the UI module exposed using the {@link UIModuleResource}.
	 * @param projectArea the context project area
	 * @param moduleId the module ID
	 * @return the {@link IPath path}
	 */
	public static IPath createPath(IProjectAreaHandle projectArea, String moduleId)
	{
		// The keys must match the variable names of the registered path. For example, module id m
		// and a project area whose UUID string is u bind projectAreaId to u and moduleId to m.
		Map<String, String> bindings = new HashMap<String, String>();
		bindings.put(VAR_PROJECT_AREA_ID, projectArea.getItemId().getUuidValue());
		bindings.put(VAR_MODULE_ID, moduleId);
		VariablePath variablePath = ((ResourceHandlerRegistry)ResourceHandlerRegistry.getInstance()).getPath(HANDLER_ID);
		return variablePath.bind(bindings);
	}

	@Override
	public IResourceRepresentation getRepresentation(IResourceRequest request) throws UnacceptableMediaTypeException {
		// The resource doubles as its own representation, so every request gets this object
		// whatever media type it asks for.
		return this;
	}

	@Override
	public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException
	{
		return null;
	}

	@Override
	public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException,
			BadRequestException
	{
		// Lists nothing; modules are reached only through their path.
		return new CollectionResult(Collections.<IResource>emptyList());
	}

	/*
	 * Create a new module for the given configuration
	 */
	@Override
	public IResource createResource(List<RequestParameters> parameterList,
			boolean store) throws TeamRepositoryException, BadRequestException {
		// An empty list is rejected as a bad request before any work item is created.
		if (parameterList.isEmpty()) {
			throw new BadRequestException("No parameters");
		}

		// getProjectAreaHandle parses the project area id from the path and can throw
		// BadRequestException here, before the work item exists.
		WorkItemHelper helper = new WorkItemHelper(fWorkItemServer, getProjectAreaHandle());
		// Only the first parameter set is used; any later ones are ignored.
		RequestParameters parameters = parameterList.get(0);
		IWorkItemType workItemType = helper.findWorkItemType(parameters);
		// create and update in one step
		// get an unsaved IWorkItem
		IWorkItem workItem = fWorkItemServer.createWorkItem2(workItemType);
		// Store as IWorkItemDraft
		WorkItemDraftResource draft = new WorkItemDraftResource(getContext().createChildContext(UUID.generate().getUuidValue()), workItem, fLocale, fWorkItemServer, fService);
		// Passing true stores the draft so that its id can go into the module URL; the result of
		// update is cast back so the draft id can be read.
		draft = (WorkItemDraftResource) draft.update(parameters, true);
		// The project area handle is parsed from the path again for the query string.
		URI moduleUri = getModuleURI(draft.getDraftId(), getProjectAreaHandle());
		// The response holds only the module URI; the new work item itself is not returned.
		return new URIResource(moduleUri);
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException
	{
		return ""; //$NON-NLS-1$
	}

	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException
	{
		return null;
	}

	@Override
	public ICollectionResource update(List<RequestParameters> parameters,
			boolean store) throws TeamRepositoryException, BadRequestException {
		throw new UnsupportedOperationException();
	}

	/*
	 * The representation is the IResource implemented here. The representation URL
	 * is the URL of the module
	 */
	@Override
	public IResponseContent render() throws Exception {
		// Returns no content, because the module is reached through getRepresentationURL.
		return null;
	}

	@Override
	public Charset getCharset() {
		return null;
	}

	@Override
	public ContentType getContentType() {
		return null;
	}

	@Override
	public String getRepresentationURL() {
		// For example, module id abc gives /_ajax-modules/abc.
		StringBuilder builder = new StringBuilder();
		builder.append('/');
		builder.append(AJAX_MODULES);
		builder.append(getContext().getPathVariable(VAR_MODULE_ID));
		return builder.toString();
	}

	private URI getModuleURI(UUID draftId, IProjectAreaHandle projectAreaHandle) {
		// URI.resolve keeps the base's last segment only if the base ends in a slash; otherwise
		// the relative module path replaces that segment.
		URI base = URI.create(fWorkItemServer.getAuditableServer().getRequestRepositoryURI());
		StringBuilder builder = new StringBuilder();
		builder.append(AJAX_MODULES);
		builder.append(getContext().getPathVariable(VAR_MODULE_ID));
		// The values are appended without encoding, so URI.create throws IllegalArgumentException
		// if the module id holds characters that are not allowed in a URI.
		builder.append("?draftId="); //$NON-NLS-1$
		builder.append(draftId.getUuidValue());
		builder.append("&projectAreaId="); //$NON-NLS-1$
		builder.append(projectAreaHandle.getItemId().getUuidValue());
		URI uri = URI.create(builder.toString());
		return base.resolve(uri);
	}

	@Override
	public Version getVersion() {
		// Reports the default OSLC version.
		return OSLCCoreIdentifiers.VERSION_DEFAULT;
	}

	@Override
	public String getContentDisposition() {
		return null;
	}

	@Override
	public String getContentLength() {
		return null;
	}

    /**
     * Turns the project area UUID string from the path into a project area handle.
     */
    private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
        return (IProjectAreaHandle) ResourceUtils.getHandle(
            IProjectArea.ITEM_TYPE, getContext().getPathVariable(VAR_PROJECT_AREA_ID));
    }

}
