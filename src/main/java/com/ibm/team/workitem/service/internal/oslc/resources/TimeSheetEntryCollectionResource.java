/*
 * Exposes the time sheet entries of one work item as a read-only collection resource named
 * timeSheet. getChildResources resolves the work item's references once and keeps only the item
 * references under the work time end point. It fetches each referenced item in full and asks the
 * shared handler registry to wrap it as a timeSheetEntry resource. The title, last-modified time
 * and ETag all come from the work item itself. Lookup of a single child returns null, and create
 * and update are not supported.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TimeSheetEntryCollectionResource extends Resource implements ICollectionResource
{
	/**
	 * The work item whose entries are listed; it is also the only source of this collection's
	 * title, timestamp and ETag.
	 */
	private final IWorkItem					fWorkItem;
	private final IWorkItemServer			fWorkItemServer;
	// Resolved lazily, see getWorkItemReferences()
	private IWorkItemReferences				fReferences;
	private final IRepositoryItemService	fRepositoryItemService;

	public TimeSheetEntryCollectionResource(ResourceContext context, IWorkItem workItem,
		IWorkItemServer workItemServer, IRepositoryItemService repositoryItemService)
	{
		super(context, "timeSheet");
		fWorkItem = workItem;
		fWorkItemServer = workItemServer;
		fRepositoryItemService = repositoryItemService;
		// Starts as null so that the first call to getWorkItemReferences performs the server
		// lookup.
		fReferences = null;
	}

	// See ICollectionResource interface for method documentation

	@Override
	public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException
	{
		// Entries cannot be addressed by identifier through this collection; callers get null here
		// and must use the full listing from getChildResources.
		return null;
	}

	@Override
	public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException
	{
		// Goes through getWorkItemReferences, so repeated listings on the same instance reuse one
		// resolved reference set instead of asking the server again.
		List<IReference> references = getWorkItemReferences().getReferences(WorkItemEndPoints.WORK_TIME);
		// Collect results

		ArrayList<IResource> childResources = new ArrayList<IResource>(references.size());
		// The list is sized to all references, but non-item references are skipped, so the result
		// can hold fewer resources than there were references. An empty reference list yields an
		// empty collection.
		for (IReference reference : references)
		{
			// Only item references point to time sheet entries

			if (reference instanceof IItemReference)
			{
				IItemReference itemRef = (IItemReference) reference;
				IItemHandle item = itemRef.getReferencedItem();
				// Each entry costs one repository fetch with the complete profile, so a work item
				// with five item references makes five fetches per listing.
				IItem timeSheetEntry = fRepositoryItemService.fetchItem(item, IRepositoryItemService.COMPLETE);
				// The registry maps the fetched item to a resource of type timeSheetEntry;
				// whatever it returns is added to the list as is.
				IResource resource = ((ResourceHandlerRegistry) ResourceHandlerRegistry.getInstance()).getResource(
					"timeSheetEntry", timeSheetEntry);
				childResources.add(resource);
			}
		}
		return new CollectionResult(childResources);
	}

	@Override
	public IResource createResource(List<RequestParameters> parameters, boolean store)
		throws TeamRepositoryException, BadRequestException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ICollectionResource update(List<RequestParameters> parameters, boolean store)
		throws TeamRepositoryException, BadRequestException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException
	{
		// Binds the work item's numeric id into the localized label; for example, id 42 fills the
		// label's placeholder with 42.
		return NLS.bind(Messages.getServerString("TimeSheetEntryCollectionResource.LABEL"), Integer.valueOf(fWorkItem.getId()));
	}

	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException
	{
		// Copies the work item's modified date into a SQL Timestamp with the same millisecond
		// value.
		return new Timestamp(fWorkItem.modified().getTime());
	}

	@Override
	public String getETag() throws TeamRepositoryException, BadRequestException
	{
		// The ETag is the work item's state id, so the collection's tag follows the stored state
		// of the work item rather than the entries themselves.
		return fWorkItem.getStateId().getUuidValue();
	}

	@Override
	public Location getLocation()
	{
		return null;
	}

	/**
	 * Resolves the work item's references on the first call and caches them. Later calls return
	 * the cached object, so links added after that point are not seen by this instance.
	 */
	public IWorkItemReferences getWorkItemReferences() throws TeamRepositoryException
	{
		if (fReferences == null)
		{
			fReferences = fWorkItemServer.resolveWorkItemReferences(fWorkItem, null);
		}
		return fReferences;
	}


}
