/*
 * Formats feed entries for received messages. The title uses one fixed template, and the preview
 * is the target text itself.
 */
package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

public class MessageReceiveActivityType extends AbstractActivityType
{
	/**
	 * Constructor
	 * @param entry
	 * @param server
	 */
	public MessageReceiveActivityType(IFeedEntry entry, IWorkItemServer server)
	{
		super(entry, server);
	}

	@Override
	protected String getTitleTemplate(boolean hasTarget)
	{
		return Messages.getServerString("ActivityType.titleMessageReceive"); //$NON-NLS-1$
	}
	
	@Override
	public String getPreview(IWorkItem workItem, String target)
	{
    	// The target is returned without shortening, unlike the base preview. A null target gives
    	// a null preview.
    	return target;
	}
}
