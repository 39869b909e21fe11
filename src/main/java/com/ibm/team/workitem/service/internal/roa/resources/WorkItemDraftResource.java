/*
 * Provides a work item resource backed by a stored draft rather than a saved work item. The draft
 * UUID comes from the request path, loading goes through loadDraftWorkItem on the internal
 * WorkItemServer, and saving writes a draft and returns a new resource addressed through the
 * drafts handler's path pattern. The references loaded with the draft are kept as the known
 * references, so getKnownReferences returns null until resolveItem has run. Location, entity tag
 * and state path are all derived from the draft id or this resource's path.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.VariablePath;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public class WorkItemDraftResource extends WorkItemResource {

	/**
	 * This is the registry id whose path pattern, containing an id variable, addresses single
	 * drafts. It is used both to bind a saved draft's path and to supply the variable path for its
	 * context.
	 */
	private static final String DRAFT_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.drafts.workitem"; //$NON-NLS-1$
	
	// Lazy initialized
	private UUID fDraftId;
	
	// References loaded together with the draft work item
	private IWorkItemReferences fDraftReferences;
	
	public WorkItemDraftResource(ResourceContext context, IWorkItem workItem, IWorkItemServer workItemServer, IRepositoryItemService repositoryItemService, Locale locale) {
		super(context, workItem, workItemServer, repositoryItemService, locale);
	}

	@Override
	protected IWorkItem resolveItem() throws BadRequestException, TeamRepositoryException, ItemNotFoundException {
		// The one-element array acts as an out parameter, so loadDraftWorkItem can hand back the
		// draft's references alongside the item.
		final IWorkItemReferences[] references = new IWorkItemReferences[1];
		// The cast requires the work item server to be the internal WorkItemServer, because the
		// draft load and save methods exist only there.
		IWorkItem workItem = ((WorkItemServer)getWorkItemServer()).loadDraftWorkItem(getDraftId(), references);
		fDraftReferences = references[0];
		return workItem;
	}
	
	@Override
	protected IResource saveWorkItemResource(IWorkItem workItem, IWorkItemReferences references, String returnValue) throws TeamRepositoryException {	
		// Each save yields a draft id from the server. The returned resource carries no work item,
		// and its context path is the draft pattern bound to that new id.
		UUID draftId = ((WorkItemServer)getWorkItemServer()).saveWorkItemAsDraft(workItem, references);
        ResourceContext context = new ResourceContext(getContext().getRepositoryURL(), getDraftPath(draftId), getDraftPathPattern().getVariablePath());
        return new WorkItemDraftResource(context, null, getWorkItemServer(), getItemService(), getLocale());
	}

	@Override
	protected IWorkItemReferences getKnownReferences() {
		return fDraftReferences;
	}

	private UUID getDraftId() throws BadRequestException {
		if (fDraftId == null) {
			// The path parameter is parsed into a UUID on first use and cached, so later calls
			// from location, entity tag and loading all reuse the same id.
			fDraftId = ResourceUtils.getUUID(getPathParameter());
		}
		return fDraftId;
	}

	private IPath getDraftPath(UUID draftId) {		
        Map<String, String> bindings = new HashMap<String, String>();
        // Binding the variable named id to the draft UUID string turns the registered pattern into
        // the concrete path of that draft.
        bindings.put("id", draftId.getUuidValue()); //$NON-NLS-1$
        VariablePath path = getDraftPathPattern();
        return path.bind(bindings);
	}
	
	private VariablePath getDraftPathPattern() {
        return ResourceHandlerRegistry.getInstance().getPath(DRAFT_HANDLER_ID);
	}

	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		UUID draftId = getDraftId();
		return getDraftLocation(draftId);
	}
	
	private Location getDraftLocation(UUID draftId) throws BadRequestException, TeamRepositoryException {
		StringBuilder query = new StringBuilder();
		query.append("draftId="); //$NON-NLS-1$
		query.append(draftId.getUuidValue());
		// The query string has the form draftId= followed by the UUID string, and it is attached
		// to the location of the item that findItem returns.
		return Location.itemLocation(findItem(), getContext().getRepositoryURL(), query.toString(), null);
	}

	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		// The draft UUID itself is the entity tag, so it changes only when the draft id in the
		// path changes.
		return getDraftId().getUuidValue();
	}

	@Override
	public IPath getStatePath() throws TeamRepositoryException, BadRequestException {
		// The state path is simply this resource's own path.
		return getPath();
	}
	
}
