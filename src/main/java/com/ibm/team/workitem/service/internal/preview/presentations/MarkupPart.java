package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A part is used to represent a presentation. Since we always render
 * presentations as table columns we need two parts. One part for the
 * presentation's name and one for its content.
 */
public abstract class MarkupPart {
	
	/**
	 * Fills the name (left column / labels) of the presentation
	 * @param buffer the buffer to fill
	 */
	public abstract void fillPartName(MarkupBuilder buffer, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Fills the content (right column / contents) of the presentation
	 * @param buffer the buffer to fill
	 */
	public abstract void fillPartContent(MarkupBuilder buffer, IProgressMonitor monitor) throws TeamRepositoryException;
}
