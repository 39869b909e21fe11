/*
 * Wraps one work item comment as an EMF-backed resource, where the comment object itself is the
 * EObject that the base class reads attributes from. Two attributes are answered here instead: the
 * identifier comes from the comment's internal id, and the discussion link returns the parent
 * resource supplied by the collection.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EObject;

public class CommentResource extends EMFResource
{
	/**
	 * Both constants are compared with the descriptor's internal identifier, not its public one.
	 */
	private static final String IDENTIFIER = "identifier";
	private static final String DISCUSSION = "discussion";
	private final IComment fComment;
	private final IResource fParent;
	
	public CommentResource(ResourceContext context, IResource parent, IComment comment)
	{
		super(context, "comment"); //$NON-NLS-1$
		fComment = comment;
		fParent = parent;
	}

	@Override
	protected EObject findEObject() throws TeamRepositoryException,BadRequestException
	{
		// The cast relies on the IComment implementation also being an EObject.
		return (EObject) fComment;
	}
	
	@Override
	protected Object getCustomValue(IAttributeDescriptor attributeDescriptor) throws TeamRepositoryException, BadRequestException
	{
		// Casting to the model class Comment is what gives access to the internal id.
		if (IDENTIFIER.equals(attributeDescriptor.getInternalIdentifier()))
			return ((Comment)fComment).getInternalId();
		else if (DISCUSSION.equals(attributeDescriptor.getInternalIdentifier()))
			return fParent;
		else
			return super.getCustomValue(attributeDescriptor);
	}
	
	public String getTitle() throws TeamRepositoryException, BadRequestException
	{
		return Messages.getClientString("CommentResource.TITLE_COMMENT"); //$NON-NLS-1$
	}
	
	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException
	{
		// Last-modified is the comment's creation date, since nothing else about it is tracked
		// here.
		return fComment.getCreationDate();
	}

	@Override
	public int getMaxAge()
	{
		// Reports the largest int value as the cache max age for a single comment.
		return Integer.MAX_VALUE;
	}
}
