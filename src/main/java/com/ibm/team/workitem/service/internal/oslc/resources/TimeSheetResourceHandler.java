/*
 * Creates time sheet resources only beneath a work item. getResource reads the context's parent
 * resource and requires it to be an ItemResource whose fetched item is a work item; otherwise it
 * returns null. Repository and request exceptions from that lookup are rethrown unchecked.
 * getResourceFor wraps a time sheet entry handle in an item context under this handler's id and
 * passes it to getResource.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.ITimeSheetEntryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

public class TimeSheetResourceHandler extends AbstractService implements IResourceHandler
{
	/**
	 * Handler id stored in the contexts that getResourceFor creates.
	 */
	public static final String	HANDLER_ID	= "com.ibm.team.workitem.resourceHandler.timeSheet";

	@Override
	public IResource getResource(ResourceContext context)
	{
		try
		{
			IResource parentResource = context.getParentResource();
			// A null parent also fails the instanceof test, so it yields null rather than an
			// exception.
			if (!(parentResource instanceof ItemResource<?>))
			{
				return null;
			}
			// Be sure that the parent is a work item

			IAuditable parentItem = ((ItemResource<?>) parentResource).findItem();
			if (!(parentItem instanceof IWorkItem))
			{
				return null;
			}

			// The services are looked up from this handler on each call and handed to the new time
			// sheet.
			return new TimeSheetResource(context, (IWorkItem) parentItem,
				(IWorkItemServer) getService(IWorkItemServer.class),
				(IRepositoryItemService) getService(IRepositoryItemService.class));
		}
		catch (TeamRepositoryException e)
		{
			// getResource declares no checked exceptions, so both failure kinds are wrapped in
			// IllegalArgumentException with the cause kept.
			throw new IllegalArgumentException(e);
		}
		catch (BadRequestException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public IResource getResourceFor(String type, Object value)
	{
		// Any value other than a time sheet entry handle yields null.
		if (value instanceof ITimeSheetEntryHandle)
		{
			final ITimeSheetEntryHandle timeSheetEntryHandle = (ITimeSheetEntryHandle) value;
			final ResourceContext context = ResourceUtils.createItemContext(HANDLER_ID, timeSheetEntryHandle);
			return getResource(context);
		}
		return null;
	}

}
