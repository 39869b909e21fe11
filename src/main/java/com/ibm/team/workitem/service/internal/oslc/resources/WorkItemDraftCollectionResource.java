/*
 * Serves a project area's drafts as a collection that cannot be listed or read by child id but can
 * create drafts. createResource(List, boolean) resolves a work item type for each parameter set,
 * creates a fresh work item, wraps it in a WorkItemDraftResource under a new child context and
 * applies the parameters through update. The static createResource builds the collection's path
 * from a project area id, and getProjectAreaHandle reads that id back from the context path.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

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
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Draft collection resource.
 */
public class WorkItemDraftCollectionResource extends Resource
    implements ICollectionResource {

    /** Handler id constants */
    private final static String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.drafts.workitem.collection";

    /** Variable name for the project area id */
    private final static String VAR_PROJECT_AREA_ID = "projectAreaId";

    /** The work item server */
    private final WorkItemServer fWorkItemServer;
    /** The abstract service for related services */
    private final AbstractService fService;
    /** The current locale */
    private final Locale fLocale;

    /**
     * Create a new draft collection resource.
     */
    public WorkItemDraftCollectionResource(
        ResourceContext context,
        Locale locale,
        WorkItemServer workItemServer,
        AbstractService serviceHelper)
    {
        // Every draft collection reports the type "workItem", which createResource also passes to
        // any SimpleCollectionResource it builds.
        super(context, "workItem");
        fWorkItemServer = workItemServer;
        fService = serviceHelper;
        fLocale = locale;
    }

    /**
     * Create the draft collection for a project area.
     * 
     * @param projectArea the project area
     */
    public static WorkItemDraftCollectionResource createResource(IProjectAreaHandle projectArea) {
        // Binds the project area UUID into the handler's path pattern and lets the registry
        // resolve it; the cast relies on the handler registered under HANDLER_ID returning this
        // class.
        Map<String, String> bindings = new HashMap<String, String>();
        bindings.put(VAR_PROJECT_AREA_ID, projectArea.getItemId().getUuidValue());
        VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
        IPath path = variablePath.bind(bindings);
        return (WorkItemDraftCollectionResource) ResourceHandlerRegistry.getInstance().getResource(
                path, RequestParameters.EMPTY);
    }

    /**
     * Drafts cannot be looked up through the collection, so every identifier yields null.
     */
    @Override
    public IResource getChildResource(String identifier) throws TeamRepositoryException,
            BadRequestException {
        return null;
    }

    /**
     * Listing always returns an empty result, whatever the parameters.
     */
    @Override
    public ICollectionResult getChildResources(RequestParameters parameters)
            throws TeamRepositoryException, BadRequestException {
        return new CollectionResult(Collections.<IResource> emptyList());
    }

    @Override
    public IResource createResource(List<RequestParameters> parameterList, boolean store)
            throws TeamRepositoryException, BadRequestException {
        // The helper is built once for the whole batch because every parameter set shares the
        // project area from the path; a bad project area id fails here, before any work item is
        // created.
        WorkItemHelper helper = new WorkItemHelper(fWorkItemServer, getProjectAreaHandle());
        ArrayList<IResource> resources = new ArrayList<IResource>();
        for (RequestParameters parameters :  parameterList) {
        	// The type is resolved per parameter set, so one batch may create drafts of different
        	// types.
        	IWorkItemType workItemType = helper.findWorkItemType(parameters);
	        // Create a new work item for the draft.
	        IWorkItem workItem = fWorkItemServer.createWorkItem2(workItemType);
    		// Each draft gets its own child context named by a newly generated UUID, so drafts in
    		// one batch do not share a path.
    		WorkItemDraftResource draft = new WorkItemDraftResource(
                    getContext().createChildContext(UUID.generate().getUuidValue()),
                    workItem, fLocale, fWorkItemServer, fService);
	        // The resource returned by update is collected rather than draft itself, since update
	        // may hand back a different resource.
	        resources.add(draft.update(parameters, store));
        }
        // One parameter set returns its draft unwrapped; two sets give a SimpleCollectionResource
        // of two drafts, and an empty list gives an empty one.
        return resources.size() == 1 ? resources.get(0) : new SimpleCollectionResource(getContext(), getType(), resources);
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return Messages.getClientString("WorkItemDraftCollectionResource.TITLE");
    }

    /**
     * The collection has no repository location of its own.
     */
    @Override
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        return null;
    }

    /**
     * Returns the project area handle for the context.
     * 
     * @return the project area
     * @throws BadRequestException if the path handler was invalid
     */
    protected IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
        return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext()
                .getPathVariable(VAR_PROJECT_AREA_ID));
    }

	/**
	 * Bulk update of the collection is rejected with UnsupportedOperationException, so callers may
	 * only create drafts here.
	 */
	@Override
	public ICollectionResource update(List<RequestParameters> parameters, boolean store)
			throws TeamRepositoryException, BadRequestException {
			throw new UnsupportedOperationException();
	}
}
