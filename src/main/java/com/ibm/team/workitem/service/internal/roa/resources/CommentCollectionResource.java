/*
 * Exposes the comments of one work item as a collection, with each child addressed by its
 * zero-based position in the comments array. Reads go to the work item's comment contents on every
 * call. createResource adds a comment by applying an AttributeCommand for fAttribute to a working
 * copy and saves it through the work item server only when asked. Freshness comes from the newest
 * comment's creation date, and the entity tag is the comment count.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.AttributeCommand;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A collection of work item comments.
 */
public class CommentCollectionResource extends Resource implements ICollectionResource {

	private final IWorkItem fWorkItem;
	private final IAttribute fAttribute;
	private final IWorkItemServer fWorkItemServer;
	
	public CommentCollectionResource(ResourceContext context, IAttribute attribute, IWorkItem workItem, IWorkItemServer workItemServer) {
		super(context, "comment"); //$NON-NLS-1$
		fAttribute = attribute;
		fWorkItem = workItem;
		fWorkItemServer = workItemServer;
	}

	/**
	 * The name is parsed as an array index, so "2" gives the third comment. A non-numeric name
	 * raises BadRequestException with the parse error as its cause. A negative index, or one at or
	 * past the length, raises ArrayIndexOutOfBoundsException, which the second catch turns into
	 * BadRequestException.
	 */
	public IResource getChildResource(String name) throws TeamRepositoryException, BadRequestException {
		try {
			int commentId = Integer.parseInt(name);
			IComment comment = fWorkItem.getComments().getContents()[commentId];
			// The child path segment is rebuilt from the parsed number, so a request for "02"
			// yields a child at segment "2", the same one getChildResources produces.
			return new CommentResource(getContext().createChildContext(Integer.toString(commentId)), comment);
		} catch (NumberFormatException e) {
			throw new BadRequestException(NLS.bind(Messages.getServerString("CommentCollectionResource.NO_COMMENT_ID"), name), e); //$NON-NLS-1$
		} catch (IndexOutOfBoundsException e) {
			throw new BadRequestException(NLS.bind(Messages.getServerString("CommentCollectionResource.COMMENT_ID_NOT_FOUND"), name)); //$NON-NLS-1$
		}
	}

	/**
	 * Child i gets path segment i, which matches the index getChildResource expects.
	 */
	public List<IResource> getChildResources(RequestParameters parameters) throws TeamRepositoryException {
		IComment[] comments = fWorkItem.getComments().getContents();
		ArrayList<IResource> childResources = new ArrayList<IResource>(comments.length);
		for (int i = 0; i < comments.length; i++) {
			CommentResource commentResource = createCommentResource(comments, i);
			childResources.add(commentResource);
		}
		return childResources;
	}

	public IResource createResource(RequestParameters parameters, boolean store) throws TeamRepositoryException, BadRequestException {
		MappedParameters mapped = new MappedParameters(parameters, getMapping(), getType(), getContext().getRepositoryURL());
		// The comment text comes from the "text" request parameter, mapped against this resource's
		// type.
		String text = mapped.getString("text", true); //$NON-NLS-1$
		IWorkItem workingCopy = (IWorkItem) fWorkItem.getWorkingCopy();
		AttributeCommand command = AttributeCommand.create(fAttribute, fWorkItemServer, null, true, true);
		command.modify(workingCopy, text);
		// When store is false, the comment exists only in the working copy. A resource for it is
		// still returned, built from that working copy.
		if (store) {
			fWorkItemServer.saveWorkItem2(workingCopy, null, null);
		}
		// The new comment is always the last one.
		IComment[] newComments = workingCopy.getComments().getContents();
		// With 3 existing comments, the new one is at index 3 and gets segment "3", the same
		// address getChildResource would use.
		return createCommentResource(newComments, newComments.length - 1);
	}
	
	private CommentResource createCommentResource(IComment[] comments, int i) {
		return new CommentResource(getContext().createChildContext(Integer.toString(i)), comments[i]);
	}

	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return Messages.getClientString("CommentCollectionResource.TITLE_COMMENTS"); //$NON-NLS-1$
	}

	/**
	 * Keeps the newest comment creation date; with no comments, it falls back to the work item's
	 * creation date.
	 */
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		Timestamp latest = null;
		for (IComment comment : fWorkItem.getComments().getContents()) {
			if (null == latest || comment.getCreationDate().after(latest)) {
				latest = comment.getCreationDate();
			}
		}
		return null != latest ? latest : fWorkItem.getCreationDate();
	}

	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		// The entity tag is the comment count, for example "4", so it changes whenever a comment
		// is added.
		return String.valueOf(fWorkItem.getComments().getContents().length);
	}

}
