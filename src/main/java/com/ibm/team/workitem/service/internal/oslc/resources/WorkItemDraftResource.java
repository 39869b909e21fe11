package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Work item draft resource.
 */
public class WorkItemDraftResource extends WorkItemResource {

    /** Handler id for the resource */
    private final static String DRAFT_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.drafts.workitem";

    private final AbstractService fService;

    /**
     * This is parsed lazily from the path parameter, see getDraftId.
     */
    private UUID fDraftId;

    /** Cached draft references */
    private IWorkItemReferences fDraftReferences;

    /**
     * Create a new draft resource.
     */
    public WorkItemDraftResource(
        ResourceContext context,
        IWorkItem workItem,
        Locale locale,
        WorkItemServer workItemServer,
        AbstractService serviceHelper)
    {
        super(context, workItem, locale, workItemServer, serviceHelper);
        fService = serviceHelper;
    }

    @Override
    protected IWorkItem resolveItem() throws BadRequestException, TeamRepositoryException,
            ItemNotFoundException {
        // The one-element array serves as an out parameter. loadDraftWorkItem fills it with the
        // draft's stored references, which are cached so that a later save writes them back with
        // the draft.
        IWorkItemReferences[] refsArray = new IWorkItemReferences[1];
        IWorkItem workItem = getWorkItemServer().loadDraftWorkItem(getDraftId(), refsArray);
        fDraftReferences = refsArray[0];
        return workItem;
    }

    /**
     * Saves the working copy and returns a new resource with the appropriate context.
     */
    @Override
    protected ICompositeResource saveWorkItemResource(IWorkItem workingCopy, String actionId)
            throws TeamRepositoryException {
        // The server saves the draft copy of the resource.
        UUID draftId = getWorkItemServer().saveWorkItemAsDraft(workingCopy, fDraftReferences);
        // The returned resource is addressed by the id the server returned, not by this resource's
        // path. Its work item is null, so it reloads the saved draft by that id.
        ResourceContext context = new ResourceContext(getDraftPath(draftId),
                getDraftPathPattern().getVariablePath());
        return new WorkItemDraftResource(context, null, getLocale(), getWorkItemServer(), fService);
    }

    /**
     * Returns the related work item references, creating them for the work item if none are
     * cached.
     * 
     * @return the related work item references
     */
    @Override
    public IWorkItemReferences getWorkItemReferences() throws TeamRepositoryException,
            BadRequestException {
        // References are built from the item only when none are cached, for example when nothing
        // has been loaded through resolveItem.
        if (fDraftReferences == null) {
            fDraftReferences = new WorkItemReferences(findItem());
        }
        return fDraftReferences;
    }

    /**
     * Determine the UUID for the draft work item from the context path.
     * 
     * @return the draft id
     */
    public UUID getDraftId() throws BadRequestException {
        if (fDraftId == null) {
            // The path parameter is parsed once, and the same id then serves loading, location and
            // ETag.
            fDraftId = ResourceUtils.getUUID(getPathParameter());
        }
        return fDraftId;
    }

    /**
     * Returns the path of the draft.
     * 
     * @param draftId the draft id
     * @return the path
     */
    private IPath getDraftPath(UUID draftId) {
        Map<String, String> bindings = new HashMap<String, String>();
        // Binds the "id" variable of the draft handler's pattern to the draft UUID.
        bindings.put("id", draftId.getUuidValue());
        VariablePath variablePath = getDraftPathPattern();
        return variablePath.bind(bindings);
    }

    /**
     * Returns the pattern path of the draft.
     * 
     * @return the pattern path
     */
    private VariablePath getDraftPathPattern() {
        return ResourceHandlerRegistry.getInstance().getPath(DRAFT_HANDLER_ID);
    }

    @Override
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        // The draft has its own location.
        UUID draftId = getDraftId();
        return getDraftLocation(draftId);
    }

    /**
     * Returns the location for the draft. The work item comes from the base work item but the query
     * contains the location.
     * 
     * @param draftId the draft id
     * @return the draft location for the work item
     */
    private Location getDraftLocation(UUID draftId) throws BadRequestException,
            TeamRepositoryException {
        // For a draft id value u, the query is "draftId=u". It is attached to the base work item's
        // location, so the location names both the item and the draft.
        StringBuilder query = new StringBuilder();
        query.append("draftId=");
        query.append(draftId.getUuidValue());
        return Location.itemLocation(findItem(), null, query.toString(), null);
    }

    /**
     * Override the ETag with the draft id.
     */
    @Override
    public String getETag() throws TeamRepositoryException, BadRequestException {
        // The ETag is the draft id alone, so it changes only when the id changes, not when the
        // content under the same id changes.
        return getDraftId().getUuidValue();
    }
}
