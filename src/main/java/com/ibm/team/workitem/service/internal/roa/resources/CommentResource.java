/*
 * Wraps a single work item comment as an EMF-backed resource. findEObject hands the comment itself
 * to EMFResource. The last-modified time is the comment's creation date, no entity tag is given,
 * and the cache max age is the largest int.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EObject;

public class CommentResource extends EMFResource {

	private final IComment fComment;
	
	public CommentResource(ResourceContext context, IComment comment) {
		super(context, "comment"); //$NON-NLS-1$
		fComment = comment;
	}
	
	protected EObject findEObject() throws TeamRepositoryException, BadRequestException {
		// This cast requires the IComment implementation to be an EObject; otherwise it throws
		// ClassCastException.
		return (EObject) fComment;
	}

	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return Messages.getClientString("CommentResource.TITLE_COMMENT"); //$NON-NLS-1$
	}

	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		// Only the creation date is used, so the timestamp is fixed once the comment exists.
		return fComment.getCreationDate();
	}
	
	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		return null;
	}
	
	@Override
	protected int getMaxAge() {
		return Integer.MAX_VALUE; // effectively never expires
	}
	
	
}
