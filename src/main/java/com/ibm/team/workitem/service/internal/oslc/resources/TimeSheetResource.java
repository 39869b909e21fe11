/*
 * Models the time sheet of a single work item as a composite resource whose only child is the
 * entry collection. getChildResource creates a child context named after the attribute's reference
 * name. When the attribute's internal identifier is entry, it passes the work item and services on
 * to a new TimeSheetEntryCollectionResource. The title, modification time and ETag are taken from
 * the work item, matching the values its entry collection reports.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.sql.Timestamp;

public class TimeSheetResource extends CompositeResource
{
	/**
	 * Internal attribute identifier that selects the entry collection; any other attribute gets no
	 * child.
	 */
	private static final String 			ATTR_ENTRIES			= "entry";
	
	private final IWorkItem					fWorkItem;
	private final IWorkItemServer			fWorkItemServer;
	private final IRepositoryItemService	fRepositoryItemService;

	public TimeSheetResource(ResourceContext context, IWorkItem workItem, IWorkItemServer workItemServer, IRepositoryItemService repositoryItemService)
	{
		super(context, "timeSheet");
		fWorkItem = workItem;
		fWorkItemServer = workItemServer;
		fRepositoryItemService = repositoryItemService;
	}
	
	// See IResource interface for method documentation
	
	@Override
	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException
	{
		String attributeId = attribute.getDescriptor().getInternalIdentifier();
		// The child context is built before the identifier check, so it is created even when null
		// is returned.
		ResourceContext context = getContext().createChildContext(attribute.getDescriptor().getReferenceName());
		if (ATTR_ENTRIES.equals(attributeId)) {
			// A new collection is built on each call, so its cached references start empty every
			// time.
			return new TimeSheetEntryCollectionResource(context, fWorkItem, fWorkItemServer, fRepositoryItemService);
		}
		return null;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException
	{
		// Binds the work item id into the localized time sheet title; for example, id 7 fills the
		// placeholder with 7.
		return NLS.bind(Messages.getClientString("TimeSheetResource.TIMESHEET_TITLE"), Integer.valueOf(fWorkItem.getId()));
	}
	
	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException
	{
		return new Timestamp(fWorkItem.modified().getTime());
	}
	
	@Override
	public String getETag() throws TeamRepositoryException, BadRequestException
	{
		// This is the same state id the entry collection uses, so both share one ETag for a given
		// work item state.
		return fWorkItem.getStateId().getUuidValue();
	}
	
	@Override
	public Location getLocation()
	{
		return null;
	}
}
