/*
 * Titles feed entries for resolved work items, showing the work item with its type.
 */
package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.workitem.service.IWorkItemServer;

public class WorkItemResolveActivityType extends AbstractActivityType
{
	/**
	 * Constructor
	 * @param entry
	 * @param server
	 */
	public WorkItemResolveActivityType(IFeedEntry entry, IWorkItemServer server)
	{
		super(entry, server);
	}

	/**
	 * A target, passed as {2}, selects the template with the resolution. Without a target, the
	 * plain resolve template is used.
	 */
	@Override
	protected String getTitleTemplate(boolean hasTarget)
	{
		return hasTarget ? Messages.getServerString("ActivityType.titleWorkItemResolveWithResolution") : Messages.getServerString("ActivityType.titleWorkItemResolve"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returning true makes {1} include the type name looked up through the server.
	 */
	@Override
	protected boolean needsObjectWithType()
	{
		return true;
	}
}
