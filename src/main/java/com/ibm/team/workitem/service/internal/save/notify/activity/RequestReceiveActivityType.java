/*
 * Supplies the title template for a received request. The work item is shown by summary and id,
 * without its type.
 */
package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.workitem.service.IWorkItemServer;

public class RequestReceiveActivityType extends AbstractActivityType
{
	/**
	 * Constructor
	 * @param entry
	 * @param server
	 */
	public RequestReceiveActivityType(IFeedEntry entry, IWorkItemServer server)
	{
		super(entry, server);
	}

	/**
	 * The template does not depend on whether a target is set.
	 */
	@Override
	protected String getTitleTemplate(boolean hasTarget)
	{
		return Messages.getServerString("ActivityType.titleRequestReceive"); //$NON-NLS-1$
	}
}
