/*
 * Presents a work item's discussion as a collection of comments addressed by their zero-based
 * position in the comment array. Reads go straight to the work item's current comments. Creating a
 * comment writes the description parameter into a working copy through an AttributeCommand on the
 * discussion attribute, optionally saves it, and returns the last comment. Each child
 * CommentResource gets a child context named by its index and a discussion parent that is either
 * the given parent resource or this collection.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.rest.AttributeCommand;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class CommentCollectionResource extends Resource implements ICollectionResource
{
	private final IWorkItem fWorkItem;
	private final IAttribute fAttribute;
	private final IResource fParent;
	private final IWorkItemServer fWorkItemServer;
	
	public CommentCollectionResource(ResourceContext context, IAttribute discussionAttribute, IWorkItem workItem, IResource commentParent, IWorkItemServer workItemServer)
	{
		super(context, "comment"); //$NON-NLS-1$
		fAttribute = discussionAttribute;
		fWorkItem = workItem;
		fParent = commentParent;
		fWorkItemServer = workItemServer;
	}
	
	/**
	 * An id of "2" gives the third comment; "abc" fails parsing, and "5" with three comments or
	 * "-1" fails the array access, each becoming a BadRequestException.
	 */
	public IResource getChildResource(String id) throws TeamRepositoryException, BadRequestException
	{
		try
		{
			int index = Integer.parseInt(id);
			IComment comment = fWorkItem.getComments().getContents()[index];
			return new CommentResource(getContext().createChildContext(Integer.toString(index)), getCommentParent(), comment);
		}
		catch (NumberFormatException exception)
		{
			// The parse failure is kept as the cause, while the out-of-range case below drops it.
			throw new BadRequestException(NLS.bind(Messages.getServerString("CommentCollectionResource.NO_COMMENT_ID"), id), exception); //$NON-NLS-1$
		}
		catch (IndexOutOfBoundsException exception)
		{
			throw new BadRequestException(NLS.bind(Messages.getServerString("CommentCollectionResource.COMMENT_ID_NOT_FOUND"), id)); //$NON-NLS-1$
		}
	}

	/**
	 * Request parameters are not used, so the result is always the full unpaged list with its
	 * total equal to the comment count.
	 */
	public ICollectionResult getChildResources(RequestParameters requestParameters) throws TeamRepositoryException
	{
		IComment[] comments = fWorkItem.getComments().getContents();
		List<IResource> childResources = new ArrayList<IResource>(comments.length);
		for (int i=0; i < comments.length; i++)
		{
			CommentResource commentResource = createCommentResource(comments, i);
			childResources.add(commentResource);
		}
		return new CollectionResult(childResources);
	}
	
	public IResource createResource(List<RequestParameters> creationParameters, boolean store) throws TeamRepositoryException, BadRequestException 
	{
		// Only the first parameter set is read; an empty list fails here with an
		// IndexOutOfBoundsException.
		RequestParameters parameters = creationParameters.get(0);
		IRequestParameter parameter = parameters.getParameter(DublinCoreIdentifiers.DESCRIPTION);
		if (parameter == null)
			throw new BadRequestException(ResourceUtils.getMissingParameterMessage(DublinCoreIdentifiers.DESCRIPTION.toString()));
		// Changes go to a working copy, so fWorkItem itself is left unchanged by this call.
		IWorkItem projectItem = (IWorkItem)fWorkItem.getWorkingCopy();
		AttributeCommand command = AttributeCommand.create(fAttribute, fWorkItemServer, null, true, true);
		// The description value is handed to the discussion attribute's command, which adds it to
		// the copy's comments.
		command.modify(projectItem, parameter.getValue());
		// When store is false the new comment lives only in the working copy and is never saved.
		if (store)
			fWorkItemServer.saveWorkItem2(projectItem, null, null);
		IComment[] comments = projectItem.getComments().getContents();
		// The new comment is taken to be the last one in the copy's array, so its index matches
		// what getChildResource would use.
		return createCommentResource(comments, comments.length-1);
	}

	public ICollectionResource update(List<RequestParameters> updateParameters, boolean store) throws TeamRepositoryException, BadRequestException
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Shared by listing and creation so both produce the same index-named child context and
	 * parent.
	 */
	private CommentResource createCommentResource(IComment[] comments, int i)
	{
		return new CommentResource(getContext().createChildContext(Integer.toString(i)), getCommentParent(), comments[i]);
	}
	
	public String getTitle() throws TeamRepositoryException, BadRequestException
	{
		return Messages.getClientString("CommentCollectionResource.TITLE_COMMENTS"); //$NON-NLS-1$
	}
	
	/**
	 * Returns the creation date of the newest comment, or the work item's own creation date when
	 * it has none.
	 */
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException
	{
		Timestamp mostRecentlyCreated = null;
		for (IComment comment : fWorkItem.getComments().getContents())
		{
			if (mostRecentlyCreated == null || comment.getCreationDate().after(mostRecentlyCreated))
				mostRecentlyCreated = comment.getCreationDate();
		}
		return (mostRecentlyCreated != null) ? mostRecentlyCreated : fWorkItem.getCreationDate();
	}
	
	/**
	 * The ETag is the comment count, so four comments give "4" and the tag changes only when
	 * comments are added or removed.
	 */
	public String getETag() throws TeamRepositoryException, BadRequestException
	{
		return String.valueOf(fWorkItem.getComments().getContents().length);
	}

	public Location getLocation()
	{
		return null;
	}
	
	/**
	 * Comments point back to the supplied parent when one was given, otherwise to this collection.
	 */
	private IResource getCommentParent()
	{
		if (fParent == null) return this;
		return fParent;
	}
}
