/*
 * Titles feed entries for created work items with one bundle template, showing the work item
 * together with its type.
 */
package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.workitem.service.IWorkItemServer;

public class WorkItemCreateActivityType extends AbstractActivityType
{
	/**
	 * Constructor
	 * @param entry
	 * @param server
	 */
	public WorkItemCreateActivityType(IFeedEntry entry, IWorkItemServer server)
	{
		super(entry, server);
	}

	@Override
	protected String getTitleTemplate(boolean hasTarget)
	{
		return Messages.getServerString("ActivityType.titleWorkItemCreate"); //$NON-NLS-1$
	}

	/**
	 * Returning true makes the base class look up the type display name through the server.
	 */
	@Override
	protected boolean needsObjectWithType()
	{
		return true;
	}
}
