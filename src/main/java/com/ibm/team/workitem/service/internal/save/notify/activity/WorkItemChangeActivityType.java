/*
 * Titles feed entries for changed work items. The base class passes the target as argument {2} of
 * the chosen template.
 */
package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.workitem.service.IWorkItemServer;

public class WorkItemChangeActivityType extends AbstractActivityType
{
	/**
	 * Constructor
	 * @param entry
	 * @param server
	 */
	public WorkItemChangeActivityType(IFeedEntry entry, IWorkItemServer server)
	{
		super(entry, server);
	}

	/**
	 * A non-null target selects the attribute-change template, and a null target selects the plain
	 * change template.
	 */
	@Override
	protected String getTitleTemplate(boolean hasTarget)
	{
		return hasTarget ? Messages.getServerString("ActivityType.titleWorkItemAttributeChange") : Messages.getServerString("ActivityType.titleWorkItemChange"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
