package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Work item collection resource.
 */
public class WorkItemCollectionResource extends ItemCollectionResource
    implements ICollectionResource {

    /** Handler id for the collection */
    private final static String COLLECTION_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workitem.collection";
    /** Handler id for the creation factory */
    private final static String CREATION_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workitem.creation";
    /** Variable name of the project area id */
    private final static String VAR_PROJECT_AREA_ID = "projectAreaId";
    /** Variable name of the work item type id */
    private final static String VAR_TYPE_ID = "typeId";
    /**
     * Resolved once from the auditable server in the constructor. It is used both to create new
     * work items and to look up work item types against the project area.
     */
    private final IWorkItemServer fWorkItemServer;
    
    /**
     * Create a new work item collection.
     */
    public WorkItemCollectionResource(
        ResourceContext context,
        IAuditableServer auditableServer,
        IQueryServer queryServer,
        IContributorService contributorService)
    {
        // The item collection base gets the item type IWorkItem.ITEM_TYPE, the resource type
        // "workItem" and the localized collection title.
        super(context, IWorkItem.ITEM_TYPE, "workItem", Messages
                .getClientString("WorkItemCollectionResource.TITLE_WORKITEMS"), auditableServer,
                queryServer, contributorService);
        fWorkItemServer = WorkItemServerLibraries.getLibrary(auditableServer, IWorkItemServer.class);
    }

    /**
     * Create the resource for a project area.
     * 
     * @param projectArea the project area
     * @return the resource
     */
    public static WorkItemCollectionResource createResource(IProjectAreaHandle projectArea) {
        // The project area UUID fills the projectAreaId variable of the collection handler's path
        // pattern. The registry resolves the bound path back to a resource, so the cast holds only
        // while that handler yields a WorkItemCollectionResource.
        Map<String, String> bindings = new HashMap<String, String>();
        bindings.put(VAR_PROJECT_AREA_ID, projectArea.getItemId().getUuidValue());
        VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(
                COLLECTION_HANDLER_ID);
        IPath path = variablePath.bind(bindings);
        return (WorkItemCollectionResource) ResourceHandlerRegistry.getInstance().getResource(path,
                RequestParameters.EMPTY);
    }

    /**
     * Create the resource factory for the project area and the type.
     * 
     * @param projectArea the project area
     * @param workItemType the work item type
     * @return the resource
     */
    public static WorkItemCollectionResource createResource(IProjectAreaHandle projectArea,
            IWorkItemType workItemType) {
        // This binds the creation handler's pattern and also typeId. findWorkItemType then takes
        // the type from the path instead of from the request parameters.
        Map<String, String> bindings = new HashMap<String, String>();
        bindings.put(VAR_PROJECT_AREA_ID, projectArea.getItemId().getUuidValue());
        bindings.put(VAR_TYPE_ID, workItemType.getIdentifier());
        VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(
                CREATION_HANDLER_ID);
        IPath path = variablePath.bind(bindings);
        return (WorkItemCollectionResource) ResourceHandlerRegistry.getInstance().getResource(path,
                RequestParameters.EMPTY);
    }
    
    /**
     * Create resources for the work items from the parameter lists.
     * @param parameterList the list of parameters
     * @param store <code>true</code> to store the work item in the repository
     * @return the work item collection resource
     */
    @Override
    public IResource createResource(List<RequestParameters> parameterList, boolean store)
            throws TeamRepositoryException, BadRequestException {
        // Each parameter set yields one new work item. The store flag is passed through to update,
        // so with false the items are built but not saved.
        List<IResource> resources = new ArrayList<IResource>();
        ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
        for (RequestParameters parameters : parameterList) {
            IWorkItemType workItemType = findWorkItemType(parameters);
            // Create a new work item.
            IWorkItem workItem = fWorkItemServer.createWorkItem2(workItemType);
            // The new work item is wrapped through the registry's "workItem" handler, so update
            // applies the same attribute handling as for an existing item.
            ICompositeResource workItemResource = (ICompositeResource) registry.getResource(
                    "workItem", workItem);
            // Add it to the resource list.
            ICompositeResource updated = workItemResource.update(parameters, store);
            resources.add(updated);
        }
        // A single created item is returned directly, without a wrapper. Zero or several items
        // give a collection resource, so an empty parameter list returns an empty collection.
        return resources.size() == 1 ? resources.get(0) : new SimpleCollectionResource(getContext(),
                getType(), resources);
    }

    /**
     * Find the work item type from the request parameters.
     * 
     * @param parameters the request parameters.
     * @return the work item type.
     */
    private IWorkItemType findWorkItemType(RequestParameters parameters)
            throws TeamRepositoryException, BadRequestException {
        // Check the type from the context path.
        IWorkItemType workItemType = null;
        // A type id bound in the path wins over any type in the parameters. An unknown id fails
        // with ItemNotFoundException and does not fall back to the parameters. A null or empty
        // typeId counts as absent.
        String typeId = getContext().getPathVariable(VAR_TYPE_ID);
        if (typeId != null && typeId.length() > 0) {
            workItemType = fWorkItemServer.findWorkItemType(getProjectAreaHandle(), typeId, null);
            if (workItemType == null) {
                throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(typeId));
            }
        }

        // If the work item type was not in the context, then check the parameters.
        if (workItemType == null) {
            // Finding the type from the parameters is left to WorkItemHelper, which decides what
            // happens when none is given.
            WorkItemHelper helper = new WorkItemHelper(fWorkItemServer, getProjectAreaHandle());
            workItemType = helper.findWorkItemType(parameters);
        }

        return workItemType;
    }

    /**
     * @return the project area handle extracted from the context path
     * @throws BadRequestException if the path element was invalid.
     */
    protected IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
        // The projectAreaId path variable is read and converted on every call; no handle is cached
        // here.
        return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext()
                .getPathVariable(VAR_PROJECT_AREA_ID));
    }

}
