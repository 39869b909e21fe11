/*
 * Builds the feed title and preview for added comments. The target is either null or "index;link",
 * naming one zero-based comment and its URL.
 */
package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

public class CommentAddActivityType extends AbstractActivityType
{
	/**
	 * %s takes the comment URL and %d the one-based comment number.
	 */
	private static final String COMMENT_LINK_FORMAT = "<a href=\"%s\">comment #%d</a>"; //$NON-NLS-1$
	
	/**
	 * Constructor
	 * @param entry
	 * @param server
	 */
	public CommentAddActivityType(IFeedEntry entry, IWorkItemServer server)
	{
		super(entry, server);
	}

	@Override
	public String getTitle(IWorkItem workItem, String target)
	{
		// The raw target becomes an HTML comment link before the base class formats it as argument
		// {2}. A null target stays null, which selects the plural template.
		return super.getTitle(workItem, createCommentLink(target));
	}
	
	@Override
	public String getPreview(IWorkItem workItem, String target)
	{
		return Utils.shorten(getCommentText(workItem, target), IActivityType.PREVIEW_MAX_SIZE);
	}

	@Override
	protected String getTitleTemplate(boolean hasTarget)
	{
		return hasTarget ? Messages.getServerString("ActivityType.titleCommentAdded") : Messages.getServerString("ActivityType.titleCommentsAdded"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String createCommentLink(String target)
	{
		if (target == null)
		{
			return null;
		}
		String[] split = target.split(";", 2); //$NON-NLS-1$
		int commentIndex = Integer.valueOf(split[0]);
		String commentLink = split[1];
		return String.format(COMMENT_LINK_FORMAT, commentLink, commentIndex + 1);
	}
	
	private String getCommentText(IWorkItem workItem, String target)
	{
		if (target == null)
		{
			// Without a target, the preview falls back to the work item description.
			return workItem.getHTMLDescription().getPlainText();
		}
		String[] split = target.split(";", 2); //$NON-NLS-1$
		int commentIndex = Integer.valueOf(split[0]);
		IComment[] comments = workItem.getComments().getContents();
		// The same zero-based index picks the comment out of the work item's comment contents.
		return comments[commentIndex].getHTMLContent().getPlainText();
	}
	
}
