/*
 * Represents one stored time sheet entry item as a resource of type timeSheetEntry, titled by its
 * time code and located by its item handle. Its workItem attribute is computed rather than read
 * from the item. findWorkItemResource builds a reference to the entry, finds links of the time
 * sheet entry link type that target it, and turns the source of the first such link into a
 * workItem resource through the handler registry. All other custom attributes fall through to the
 * ItemResource base.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.ITimeSheetEntry;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;

public class TimeSheetEntryResource extends ItemResource<ITimeSheetEntry>
{
	/**
	 * Link library taken once from the link service in the constructor and used for every
	 * back-link lookup.
	 */
	private final ILinkServiceLibrary	fLinkServiceLibrary;

	public TimeSheetEntryResource(ResourceContext context, IRepositoryItemService itemService, ILinkService linkService)
	{
		super(context, ITimeSheetEntry.ITEM_TYPE, "timeSheetEntry", itemService);
		fLinkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
	}

	/*
	 * Overrides
	 */

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException
	{
		return findItem().getTimeCode();
	}

	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException
	{
		return Location.itemLocation(getItemHandle(), null);
	}
	
	@Override
	protected Object getCustomValue(IAttributeDescriptor attributeDescriptor) throws TeamRepositoryException,
			BadRequestException
	{
		// Only the workItem attribute is handled here. If no linking work item is found, the value
		// comes from the base class rather than null.
		if ("workItem".equals(attributeDescriptor.getPublicIdentifier()))
		{
			Object workItem = findWorkItemResource();
			if (workItem != null)
				return workItem;
		}

		return super.getCustomValue(attributeDescriptor);
	}

	/**
	 * The resource of the work item that links to this entry, or null where no work item links to
	 * it.
	 */
	public Object findWorkItemResource() throws TeamRepositoryException, BadRequestException
	{
		// Resolve the time sheet entry link from its target end to find the work item
		IItemReference timeSheetEntry = fLinkServiceLibrary.referenceFactory().createReferenceToItem(getItemHandle());

		// Searches by target because the entry sits at the target end of the link. Each call
		// queries the link service again; nothing is cached.
		ILinkCollection linkCollection = fLinkServiceLibrary.findLinksByTarget(
				"com.ibm.team.workitem.linktype.timeSheetEntry", timeSheetEntry).getAllLinksFromHereOn();
		
		// The source of the first link is taken as the work item
		
		if (!(linkCollection.isEmpty()))
		{
			// If several links target the same entry, only the first one the iterator returns is
			// used.
			ILink link = (ILink) linkCollection.iterator().next();
			IReference linkRef = link.getSourceRef();
			// resolve turns the link's source reference into the work item object, which the
			// registry maps to a workItem resource.
			return ((ResourceHandlerRegistry) ResourceHandlerRegistry.getInstance()).getResource(
					"workItem", linkRef.resolve());
		}
		// No link means that no work item is attached to this entry.
		return null;
	}
}
