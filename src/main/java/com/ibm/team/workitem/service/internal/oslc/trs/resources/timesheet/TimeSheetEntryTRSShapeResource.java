/*
 * Describes the TRS resource shape for time sheet entries in one project area, identified by the
 * projectAreaId path variable. The static factory looks up the registered path of the shape
 * handler and binds the project area id into it to build the context. getChildResource defers to
 * ResourceShapeResource and answers only what it leaves null: access context, service provider and
 * the hidden flag. The property shapes list only the time code attribute, each wrapped in a
 * TimeSheetEntryAttributeShapeResource for the same project area.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.timesheet;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceAttributeType;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;
import com.ibm.team.workitem.service.internal.oslc.resources.Messages;
import com.ibm.team.workitem.service.internal.oslc.resources.ResourceShapeResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceProviderResource;
import com.ibm.team.workitem.service.internal.oslc.resources.SimpleCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.resources.URIResource;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeSheetEntryTRSShapeResource extends ResourceShapeResource {
    /**
     * Key under which ResourceHandlerRegistry holds the variable path of this shape.
     */
    protected static final String TRS_SHAPE_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.timeSheetEntry.trs.shape"; //$NON-NLS-1$
    /**
     * Name of the path variable holding the project area id; it must match the variable in the
     * registered path for bind and getPathVariable to work.
     */
    protected static final String VAR_PROJECT_AREA_ID = "projectAreaId";
    private static final String TIME_CODE = "timeCode";

    protected IProcessServerService fProcessServerService;

    public TimeSheetEntryTRSShapeResource(ResourceContext context, IProcessServerService processServerService, IWorkItemServer workItemServer) {
        super(context, workItemServer);

        this.fProcessServerService = processServerService;

    }

    /*
     * Helper factory method that creates addressable TimeSheetEntryTRSShapeResource for the (RDF)Type
     */
    public static TimeSheetEntryTRSShapeResource createTimeSheetEntryTRSShapeResource(String projectAreaId, IProcessServerService processServerService,
                                                                                      IWorkItemServer workItemServer) {
        // The projectAreaId becomes part of the resource path, so later lookups read it back from
        // the context.
        ResourceContext context = createContextForTRSTypeShape(projectAreaId);
        return new TimeSheetEntryTRSShapeResource(context, processServerService, workItemServer);
    }

    /*
     * Helper method that constructs a ResourceContext that contains the bound path for the TimeSheetEntry shape and the unbound
     * original variable path. Notice that the context includes as well the parameter that identifies the
     * project area for this shape
     */
    private static ResourceContext createContextForTRSTypeShape(String contextId) {
        VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(
                                    TimeSheetEntryTRSShapeResource.TRS_SHAPE_HANDLER_ID);

        // Binds the single variable; the context keeps both the bound path and the unbound
        // pattern, so getPathVariable can recover the id later.
        Map<String, String> bindings = new HashMap<String, String>();
        bindings.put(TimeSheetEntryTRSShapeResource.VAR_PROJECT_AREA_ID, contextId);
        IPath actualPath = variablePath.bind(bindings);
        return new ResourceContext(actualPath, variablePath.getVariablePath());
    }

    @Override
    public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters)
            throws TeamRepositoryException, BadRequestException {

        // Base class properties take priority; the extra properties below are handled only when
        // the base returned null.
        IResource resource = super.getChildResource(attribute, parameters);
        if (resource == null) {

            Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
            if (property != null) {
                if (OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTEXT.equals(property)) {
                    // If the id variable is absent, nothing is returned and the method ends with
                    // null.
                    String projectAreaId = (String) getContext().getPathVariable(
                                            TimeSheetEntryTRSShapeResource.VAR_PROJECT_AREA_ID);

                    if (projectAreaId != null) {
                        // The process server maps the project area id to its access context URI
                        // string.
                        URI accUri = URI.create(fProcessServerService.getAccUriForProject(projectAreaId));
                        return new URIResource(accUri);
                    }
                } else if (OSLCCoreIdentifiers.SERVICE_PROVIDER.equals(property)) {
                    String projectAreaId = (String) getContext().getPathVariable(
                                           VAR_PROJECT_AREA_ID);
                    if (projectAreaId != null) {
                        // A null handle or an unregistered service provider path falls through to
                        // a null result.
                        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) ResourceUtils
                                .getHandle(IProjectArea.ITEM_TYPE, projectAreaId);
                        if (projectAreaHandle != null) {
                            IPath path = ServiceProviderResource.createPath(projectAreaHandle);
                            IResource serviceProviderResource = ResourceHandlerRegistry.getInstance().getResource(
                                            path,
                                            RequestParameters.EMPTY);
                            if (serviceProviderResource != null) {
                                // ".xml" is appended to the provider URI, and the result is made a
                                // service alias reference under "oslc" against the request's
                                // repository URI.
                                URI serverProviderURI = ResourceUtils.createServiceAliasReference(getRequestRepositoryURI(),
                                                                                                  "oslc",
                                                                                                  URI.create(serviceProviderResource.getURI().toString() + ".xml"));
                                URIResource serverProviderURIResource = new URIResource(serverProviderURI);
                                return serverProviderURIResource;
                            }
                        }
                    }
                } else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_HIDDEN.equals(property)) {
                    // The shape is always reported hidden.
                    return getResource(attribute, Boolean.valueOf(true));
                }
            }

        }

        return resource;
    }

    private String getRequestRepositoryURI() {
        // Assumes the auditable common returned by the work item server is an IAuditableServer;
        // the cast fails otherwise.
        return ((IAuditableServer) fWorkItemServer.getAuditableCommon()).getRequestRepositoryURI();
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return Messages.getClientString("TimeSheetEntryTRSShapeResource_TITLE"); //$NON-NLS-1$
    }

    @Override
    protected IResource getShapeDescribedFor(IAttributeResource attribute, RequestParameters parameters)
            throws TeamRepositoryException, BadRequestException {
        // The shape always describes the time sheet entry resource type, whatever the project
        // area.
        return new URIResource(RTCIdentifiers.TIME_SHEET_ENTRY_RESOURCE.toUri());
    }

    @Override
    protected IResource getPropertyShapes(IAttributeResource attribute, RequestParameters parameters)
            throws TeamRepositoryException, BadRequestException {
        // Of all time sheet entry attributes, only the one with internal id "timeCode" gets a
        // shape. For example, five attributes including timeCode give a one-element collection,
        // and none give an empty one.
        ResourceAttributeType type = getResourceAttributeType("timeSheetEntry"); //$NON-NLS-1$
        List<IAttributeResource> timeSheetEntryAttributeResources = type.getAttributes();
        List<IResource> timeSheetEntryAttributeShapes = new ArrayList<IResource>(timeSheetEntryAttributeResources.size());
        for (IAttributeResource timeSheetEntryAttributeResource : timeSheetEntryAttributeResources) {
            String attrId = timeSheetEntryAttributeResource.getDescriptor().getInternalIdentifier();
            boolean isShapeTimeCode = TIME_CODE.equals(attrId);

            if (isShapeTimeCode) {
                timeSheetEntryAttributeShapes.add(createAttributeShapeResource(timeSheetEntryAttributeResource, parameters));
            }
        }
        // Null URI and title make this an anonymous inline collection of the attribute shapes.
        return new SimpleCollectionResource(null, null, timeSheetEntryAttributeShapes);
    }

    protected TimeSheetEntryAttributeShapeResource createAttributeShapeResource(
            IAttributeResource timeSheetEntryAttributeResource, RequestParameters parameters)
            throws TeamRepositoryException, BadRequestException {
        // Each attribute shape gets its own context from createContextForAttribute and shares this
        // shape's project area.
        return new TimeSheetEntryAttributeShapeResource(createContextForAttribute(timeSheetEntryAttributeResource),
                timeSheetEntryAttributeResource, getProjectAreaHandle(), fWorkItemServer);
    }

    private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
        // Reads the projectAreaId path variable bound by createContextForTRSTypeShape and turns it
        // into a handle.
        return (IProjectAreaHandle) ResourceUtils
                .getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable(VAR_PROJECT_AREA_ID));
    }

}
