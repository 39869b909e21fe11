package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Work item collection shape resource.
 */
public class WorkItemCollectionShapeResource extends ResourceShapeResource {

    /** Variable name for the project area id */
    private final static String VAR_PROJECT_AREA_ID = "projectAreaId";
    /** Handler id constant */
    private final static String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.queryShape";

    /** Repository url and cached holders */
    private final String fRepositoryUrl;
    /**
     * These are lazily filled, at most once per resource instance. fProjectArea is set only
     * through getProjectArea, which findWorkItemCollectionResource calls on first use.
     */
    private WorkItemCollectionResource fWorkItemCollectionResource;
    private IProjectAreaHandle fProjectArea;

    /**
     * Create a new work item collection shape resource.
     * 
     * @param workItemServer the work item server
     * @param repositoryUrl the repository context url
     */
    public WorkItemCollectionShapeResource(ResourceContext resourceContext,
            IWorkItemServer workItemServer, String repositoryUrl) {
        super(resourceContext, workItemServer);
        fRepositoryUrl = repositoryUrl;
    }

    /**
     * Create the query shape resource for the project area.
     * 
     * @param projectArea the project area
     * @return the resource
     */
    public static WorkItemCollectionShapeResource createResource(IProjectAreaHandle projectArea) {
        // The project area UUID is bound into the queryShape handler path. The cast assumes that
        // handler returns this class.
        IPath path = createPath(projectArea.getItemId().getUuidValue());
        return (WorkItemCollectionShapeResource) ResourceHandlerRegistry.getInstance().getResource(
                path, RequestParameters.EMPTY);
    }

    /**
     * Create the path object for the project area id.
     * 
     * @param contextId the project area id
     * @return the path object
     */
    private static IPath createPath(String contextId) {
        return createPath(contextId, getVariablePath());
    }

    /**
     * @return the variable path object for the handler.
     */
    private static VariablePath getVariablePath() {
        return ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
    }

    /**
     * Create the appropriate path for the project area id.
     * 
     * @param contextId the project area id
     * @param variablePath the variable path object
     * @return the path object
     */
    private static IPath createPath(String contextId, VariablePath variablePath) {
        // projectAreaId is the only variable bound into the pattern.
        Map<String, String> bindings = new HashMap<String, String>();
        bindings.put(VAR_PROJECT_AREA_ID, contextId);
        return variablePath.bind(bindings);
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return Messages.getServerString("WorkItemCollectionShapeResource.TITLE");
    }

    @Override
    protected IResource getShapeDescribedFor(IAttributeResource attribute,
            RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        // The shape describes the project area's work item collection, and its URI is built
        // against the repository URL given at construction.
        WorkItemCollectionResource workItemCollectionResource = findWorkItemCollectionResource(parameters);
        IResource describesResource = new URIResource(ResourceUtils.getResourceURI(
                fRepositoryUrl, workItemCollectionResource));
        return new SimpleCollectionResource(null, null, Arrays.asList(describesResource));
    }

    @Override
    protected IResource getPropertyShapes(IAttributeResource attribute,
            RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        // This looks up the descriptor for the member property of "workItemList" in the OSLC
        // version of the request.
        IAttributeDescriptor attributeDescriptor = AttributeRegistry.getInstance().getAttributeDescriptor("workItemList", RDFIdentifiers.MEMBER, parameters.getOSLCVersion());
        IAttributeResource attributeResource = (IAttributeResource) ResourceHandlerRegistry.getInstance().getResource("attribute", attributeDescriptor);
        // When the request's version has no such descriptor, there are no property shapes and null
        // is returned.
        if (attributeDescriptor != null) {
            // Argument order matters here. Java evaluates findWorkItemCollectionResource before
            // fProjectArea is read, and that call fills fProjectArea on first use, so the field is
            // set by the time it is passed.
            IResource attrShapeResource = new AttributeShapeResource(createContextForAttribute(attributeResource),
                    findWorkItemCollectionResource(parameters), attributeResource, fProjectArea);
            return new SimpleCollectionResource(null, null, Arrays
                    .asList(attrShapeResource));
        } else {
            return null;
        }
    }

    
    /**
     * Find the WorkItemCollectionResource from the request parameters.
     * @param parameters the request parameters
     * @return the resource
     */
    private WorkItemCollectionResource findWorkItemCollectionResource(RequestParameters parameters)
            throws TeamRepositoryException, BadRequestException {
        // parameters is ignored. The collection depends only on the project area from the path, so
        // one instance is kept per resource.
        if (fWorkItemCollectionResource == null) { 
            fWorkItemCollectionResource = WorkItemCollectionResource.createResource(getProjectArea());
        }
        return fWorkItemCollectionResource;
    }

    /**
     * Returns the project area handle for the context.
     * 
     * @return the project area
     * @throws BadRequestException if the path handler was invalid
     */
    private IProjectAreaHandle getProjectArea() throws BadRequestException {
        // The handle is cached only after a successful lookup. A BadRequestException leaves it
        // null, so the next call tries again.
        if (fProjectArea == null) { 
            String projectAreaId = getContext().getPathVariable(VAR_PROJECT_AREA_ID);
            fProjectArea = (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE,
                    projectAreaId);
        }
        return fProjectArea;
    }

}
