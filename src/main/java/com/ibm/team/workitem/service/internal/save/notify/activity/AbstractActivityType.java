package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.preview.presentations.MarkupBuilder;

import java.text.MessageFormat;

public abstract class AbstractActivityType implements IActivityType
{
	/**
	 * Resolved once when the class loads; used as the type label whenever the type lookup fails
	 * with a repository exception.
	 */
	private static final String DEFAULT_WORKITEM_TYPE_NAME = Messages.getServerString("ActivityType.labelWorkItemTypeDefault"); //$NON-NLS-1$
	
	/**
	 * Reference to work item server
	 */
	private final IWorkItemServer fServer;
	/**
	 * Reference to feed entry
	 */
	private final IFeedEntry fEntry;
	
	/**
	 * Constructor
	 * @param entry
	 * @param server
	 */
	public AbstractActivityType(IFeedEntry entry, IWorkItemServer server)
	{
		fEntry = entry;
		fServer = server;
	}

	/**
	 * @see com.ibm.team.workitem.service.internal.save.notify.activity.IActivityType#getTitle(com.ibm.team.workitem.common.model.IWorkItem,
	 *      String)
	 */
	@Override
	public String getTitle(IWorkItem object, String target)
	{
		// Arguments are {0} actor link, {1} work item link and {2} target, so every template must
		// use those positions. With a null target, templates chosen by getTitleTemplate(false)
		// should not reference {2}.
		return MessageFormat.format(getTitleTemplate(target != null), getActorElement(), needsObjectWithType() ? getObjectElementWithType(object) : getObjectElement(object),
				target);
	}
	
	/**
	 * @see com.ibm.team.workitem.service.internal.save.notify.activity.IActivityType#getPreview(com.ibm.team.workitem.common.model.IWorkItem,
	 *      String)
	 */
	@Override
	public String getPreview(IWorkItem workItem, String target)
	{
		// The preview is the plain-text description, cut to PREVIEW_MAX_SIZE characters with "..."
		// as the marker.
		return Utils.shorten(workItem.getHTMLDescription().getPlainText(), PREVIEW_MAX_SIZE, "..."); //$NON-NLS-1$
	}
	
	/**
	 * Get the title string
	 * @param hasTarget ; flag whether target is set
	 * @return the title string
	 */
	protected abstract String getTitleTemplate(boolean hasTarget);

	/**
	 * Flag whether the title contains the work item type in label
	 * @return true if required, false otherwise
	 */
	protected boolean needsObjectWithType()
	{
		return false;
	}

	/**
	 * Get the actor (i.e. author of feed item) element
	 * @return the actor element
	 */
	protected String getActorElement()
	{
		// Renders the feed entry's author as a link whose text is the author name.
		return new MarkupBuilder().link(fEntry.getAuthor().getUri(), fEntry.getAuthor().getName()).toString();
	}

	/**
	 * Get the work item (i.e. primary object of feed item) element
	 * @param object ; the work item
	 * @return the work item element
	 */
	protected String getObjectElement(IWorkItem object)
	{
		// Argument order is summary, then id, and it must match the placeholders in the
		// formatObject message.
		String content = NLS.bind(Messages.getServerString("ActivityType.formatObject"), new Object[]//$NON-NLS-1$
				{ getSummaryText(object), object.getId() }, new Object[0]);
		return new MarkupBuilder().link(fEntry.getLink().getHref(), content).toString();
	}

	/**
	 * Get the work item element including the work item type
	 * @param object ; the work item
	 * @return the work item element with type
	 */
	protected String getObjectElementWithType(IWorkItem object)
	{
		// The id is passed as a string so the number is not locale-formatted (1234 stays "1234",
		// not "1,234"). The order here is type, id, summary, which differs from getObjectElement.
		String content = NLS.bind(Messages.getServerString("ActivityType.formatObjectWithType"), new Object[]//$NON-NLS-1$
				{ getObjectTypeLabel(object), Integer.toString(object.getId()), getSummaryText(object) }, new Object[0]);
		return new MarkupBuilder().link(fEntry.getLink().getHref(), content).toString();
	}

	/**
	 * Get the (plain text) summary of work item
	 * @param object ; the work item
	 * @return the summary string
	 */
	private String getSummaryText(IWorkItem object)
	{
		return object.getHTMLSummary().getPlainText();
	}

	/**
	 * Get the work item type of given work item
	 * @param object ; the work item
	 * @return the work item type name string
	 */
	private String getObjectTypeLabel(IWorkItem object)
	{
		try
		{
			// Falls back to the raw type id when no type is found, and to the default label when
			// the lookup throws.
			IWorkItemType workItemType = fServer.findWorkItemType(object.getProjectArea(), object.getWorkItemType(), null);
			return workItemType != null ? workItemType.getDisplayName() : object.getWorkItemType();
		}
		catch (TeamRepositoryException e)
		{
			return DEFAULT_WORKITEM_TYPE_NAME;
		}
	}

}
