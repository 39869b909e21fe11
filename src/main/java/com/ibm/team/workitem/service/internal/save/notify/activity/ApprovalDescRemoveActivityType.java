/*
 * Supplies the title template for an approval being removed. The base class formats the template
 * with the actor link and the work item link.
 */
package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.workitem.service.IWorkItemServer;

public class ApprovalDescRemoveActivityType extends AbstractActivityType
{
	/**
	 * Constructor
	 * @param entry
	 * @param server
	 */
	public ApprovalDescRemoveActivityType(IFeedEntry entry, IWorkItemServer server)
	{
		super(entry, server);
	}

	/**
	 * The same bundle template is returned whether or not a target is set.
	 */
	@Override
	protected String getTitleTemplate(boolean hasTarget)
	{
		return Messages.getServerString("ActivityType.titleApprovalRemove"); //$NON-NLS-1$
	}
}
