/*
 * Titles feed entries for work items someone has started working on, showing the work item with
 * its type.
 */
package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.workitem.service.IWorkItemServer;

public class WorkItemInProgressActivityType extends AbstractActivityType
{
	/**
	 * Constructor
	 * @param entry
	 * @param server
	 */
	public WorkItemInProgressActivityType(IFeedEntry entry, IWorkItemServer server)
	{
		super(entry, server);
	}

	/**
	 * This literal template puts the actor link at {0} and the typed work item link at {1}. No
	 * bundle lookup is made.
	 */
	@Override
	protected String getTitleTemplate(boolean hasTarget)
	{
		return "{0} started working on {1}"; //$NON-NLS-1$
	}

	@Override
	protected boolean needsObjectWithType()
	{
		return true;
	}
}
