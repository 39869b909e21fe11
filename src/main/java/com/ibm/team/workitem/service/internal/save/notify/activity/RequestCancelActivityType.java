/*
 * Supplies the title template for a cancelled request. The base class fills in the actor link, the
 * work item link and the target.
 */
package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.workitem.service.IWorkItemServer;

public class RequestCancelActivityType extends AbstractActivityType
{
	/**
	 * Constructor
	 * @param entry
	 * @param server
	 */
	public RequestCancelActivityType(IFeedEntry entry, IWorkItemServer server)
	{
		super(entry, server);
	}

	/**
	 * One bundle template is used whether or not a target is set.
	 */
	@Override
	protected String getTitleTemplate(boolean hasTarget)
	{
		return Messages.getServerString("ActivityType.titleRequestCancel"); //$NON-NLS-1$
	}
}
