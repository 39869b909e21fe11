/*
 * Serves the work item collection as a resource. Listing children runs a query over work items
 * using the mapped request parameters. Creating a child resolves the type named in the request,
 * creates a new work item of that type, and applies the request parameters to it through the
 * resource the registry returns for it. The work item server and query server are supplied once
 * and shared by all of these operations. getChildResource and getLastModified always return null,
 * and the entity tag is built from a work item modification timestamp.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;

import java.sql.Timestamp;
import java.util.List;

public class WorkItemCollectionResource extends Resource implements ICollectionResource {

	private final IWorkItemServer fWorkItemServer;
	private final IQueryServer fQueryServer;
	
	public WorkItemCollectionResource(ResourceContext context, IWorkItemServer workItemServer, IQueryServer queryServer) {
		super(context, "workItem"); //$NON-NLS-1$
		fWorkItemServer = workItemServer;
		fQueryServer = queryServer;
	}

	@Override
	public IResource getChildResource(String id) throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	public List<IResource> getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
    	// The raw request parameters are translated through this resource's mapping and type,
    	// together with the repository URL, before the query support runs them against the work
    	// item item type.
    	MappedParameters mapped = new MappedParameters(parameters, getMapping(), getType(), getContext().getRepositoryURL());
    	WorkItemCollectionQuerySupport querySupport = new WorkItemCollectionQuerySupport(IWorkItem.ITEM_TYPE, fWorkItemServer.getAuditableCommon(), fQueryServer);
    	return querySupport.queryResources(mapped);
	}

	@Override
    public IResource createResource(RequestParameters parameters, boolean force) throws TeamRepositoryException, BadRequestException {
		// The type is resolved first, so a request with no project area or no type fails with
		// BadRequestException before any work item is created.
		WorkItemHelper helper = new WorkItemHelper(getMapping(), getContext(), fWorkItemServer);
		IWorkItemType type = helper.findWorkItemType(parameters);
        IWorkItem workItem = fWorkItemServer.createWorkItem2(type);
        // The registry is expected to return a WorkItemResource for a work item, or the cast
        // throws ClassCastException. updateResource fills the new item from the request, and its
        // result, not this collection, is what the caller receives.
        WorkItemResource resource = (WorkItemResource)ResourceHandlerRegistry.getInstance().getResource(workItem);
        return resource.updateResource(parameters, force);
    }
	
	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return Messages.getClientString("WorkItemCollectionResource.TITLE_WORKITEMS"); //$NON-NLS-1$
	}

	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		// The tag is the current user's item UUID followed directly by the first returned
		// timestamp in milliseconds, for example the UUID string then 1234. It therefore differs
		// per user, and it is null when the query returns no timestamps.
		QueryIterator<Timestamp> iter = WorkItemQueries.lastModified(fWorkItemServer.getAuditableCommon(), IWorkItem.ITEM_TYPE);
		List<Timestamp> timestamps = iter.toList(null);
		if (timestamps.isEmpty()) {
			return null;
		} else {
			return String.format("%s%d", fWorkItemServer.getAuditableCommon().getUser().getItemId().getUuidValue(), timestamps.get(0).getTime()); //$NON-NLS-1$
		}
	}

}
