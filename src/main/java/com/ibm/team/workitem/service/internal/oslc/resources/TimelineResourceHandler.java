/*
 * Supplies timeline resources to the handler registry. getResource builds a TimelineResource from
 * a context. getResourceFor turns a development line handle into an item context under this
 * handler's id before delegating to getResource. Values of any other class yield null, and the
 * type argument is never read.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

/**
 * A {@link IResourceHandler resource handler} for the representation of
 * {@link com.ibm.team.process.common.IDevelopmentLine work item timelines}.
 */
public class TimelineResourceHandler extends AbstractService implements IResourceHandler
{
	/**
	 * Handler id stored in the item contexts this handler creates.
	 */
	private static final String	HANDLER_ID	= "com.ibm.team.process.resourceHandler.timeline";

	public TimelineResourceHandler()
	{
		super();
	}

	@Override
	public IResource getResource(ResourceContext context)
	{
		// The item service is fetched from this service on every call.
		return new TimelineResource(context, (IRepositoryItemService) getService(IRepositoryItemService.class));
	}

	@Override
	public IResource getResourceFor(String type, Object value)
	{
		if (value instanceof IDevelopmentLineHandle)
		{
			final IDevelopmentLineHandle timelineHandle = (IDevelopmentLineHandle) value;
			final ResourceContext context = ResourceUtils.createItemContext(HANDLER_ID, timelineHandle);
			return getResource(context);
		}
		return null;
	}

}
