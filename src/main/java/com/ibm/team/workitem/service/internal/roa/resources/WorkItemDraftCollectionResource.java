/*
 * Represents the collection of work item drafts. It lists no children and resolves no child by id,
 * so its one working operation is creating a draft. Creation resolves the type from the request,
 * creates a new work item, and wraps it in a WorkItemDraftResource under a child context named by
 * a freshly generated UUID. It then applies the request parameters to that resource. The services
 * and locale passed to the constructor go straight through to the draft resource.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WorkItemDraftCollectionResource extends Resource implements ICollectionResource {

	private final IWorkItemServer fWorkItemServer;
	private final IRepositoryItemService fRepositoryItemService;
	private final Locale fLocale;
	
	public WorkItemDraftCollectionResource(ResourceContext context, IWorkItemServer workItemServer, IRepositoryItemService repositoryItemService, Locale locale) {
		super(context, "workItem"); //$NON-NLS-1$
		fWorkItemServer = workItemServer;
		fRepositoryItemService = repositoryItemService;
		fLocale = locale;
	}

	@Override
	public IResource getChildResource(String id) throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	public List<IResource> getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		return Collections.emptyList();
	}

	@Override
    public IResource createResource(RequestParameters parameters, boolean store) throws TeamRepositoryException, BadRequestException {
		WorkItemHelper helper = new WorkItemHelper(getMapping(), getContext(), fWorkItemServer);
		// Resolving the type first means a request missing its project area or type fails with
		// BadRequestException before a work item exists.
		IWorkItemType type = helper.findWorkItemType(parameters);
        IWorkItem workItem = fWorkItemServer.createWorkItem2(type);        
        // A new random UUID becomes the child path segment, so each created draft resource gets
        // its own context path under this collection.
        ResourceContext context = getContext().createChildContext(UUID.generate().getUuidValue());
        WorkItemDraftResource resource = new WorkItemDraftResource(context, workItem, fWorkItemServer, fRepositoryItemService, fLocale);
        // The store flag is passed to updateResource unchanged, and the resource it returns is
        // handed back to the caller.
        return resource.updateResource(parameters, store);
    }
	
	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return Messages.getClientString("WorkItemDraftCollectionResource.TITLE"); //$NON-NLS-1$
	}

	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		return null;
	}

}
