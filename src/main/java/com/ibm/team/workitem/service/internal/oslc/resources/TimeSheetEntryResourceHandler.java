/*
 * Plugs time sheet entries into the resource handler registry. getResource builds a
 * TimeSheetEntryResource from a context, using the repository item and link services of this
 * service. getResourceFor wraps a time sheet entry handle in an item context under this handler's
 * id and then delegates to getResource. Any other value yields null.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.ITimeSheetEntryHandle;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

public class TimeSheetEntryResourceHandler extends AbstractService implements IResourceHandler
{
	/**
	 * Handler id written into the item contexts that getResourceFor creates.
	 */
	private static final String	HANDLER_ID	= "com.ibm.team.workitem.resourceHandler.timeSheetEntry";

	@Override
	public IResource getResource(ResourceContext context)
	{
		return new TimeSheetEntryResource(context, (IRepositoryItemService) getService(IRepositoryItemService.class),
			(ILinkService) getService(ILinkService.class));
	}

	@Override
	public IResource getResourceFor(String type, Object value)
	{
		// The type argument is ignored; the choice rests only on the class of the value.
		if (value instanceof ITimeSheetEntryHandle)
		{
			ITimeSheetEntryHandle timeSheetEntryHandle = (ITimeSheetEntryHandle)value;
			ResourceContext context = ResourceUtils.createItemContext(HANDLER_ID, timeSheetEntryHandle);
			return getResource(context);
		}
		return null;
	}
}
