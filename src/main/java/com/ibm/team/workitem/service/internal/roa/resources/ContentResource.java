/*
 * Exposes stored content as a read-only resource. GET builds a content representation from content
 * metadata. POST, PUT and DELETE answer method-not-allowed. When the handler supplies no content,
 * the metadata is resolved lazily from the content id in the path. That record is fetched through
 * the team content service and copied into a repository content model object. Both the fetched
 * record and the built content are cached in fields for later calls, and any failure during GET
 * becomes a status representation instead of an exception.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IComplexResource;
import com.ibm.team.workitem.service.internal.roa.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.IResourceRequest;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.representations.ContentResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.representations.StatusResourceRepresentation;

import java.io.IOException;

import org.eclipse.core.runtime.IPath;

public class ContentResource implements IComplexResource {

	
	/**
	 * Name of the path variable that holds the content UUID; the handler binds it when building a
	 * path, and getTeamContent reads it back.
	 */
	public final static String VAR_ID = "id";  //$NON-NLS-1$
	
	private final ResourceContext fContext;
	/**
	 * Stays null until first resolved unless the handler passes content in; getContent fills it
	 * once and never resets it.
	 */
	private IContent fContent;
	private final IContentService fContentService;
	
	private final ITeamContentService fTeamContentService;
	/**
	 * Cached transfer record, reused by later calls once it has been fetched.
	 */
	private TeamContent fTeamContent;

	public ContentResource(ResourceContext context,
			IContentService contentService, ITeamContentService teamContentService) {
		this(context, null, contentService, teamContentService);
	}

	public ContentResource(ResourceContext context, IContent content,
			IContentService contentService, ITeamContentService teamContentService) {
		fContext = context;
		fContent = content;
		fContentService = contentService;
		fTeamContentService = teamContentService;
	}

	@Override
	public IPath getPath() {
		return fContext.getPath();
	}

	@Override
	public String getType() {
		return "content";
	}

	@Override
	public IResourceRepresentation get(IResourceRequest request) {
		// Every exception, including I/O failures wrapped by getTeamContent, is mapped to a status
		// by ResourceUtils rather than thrown to the caller.
		try {
			IContent content = getContent();
			return new ContentResourceRepresentation(content, fContentService);
		} catch (Exception e) {
			return new StatusResourceRepresentation(ResourceUtils.getHttpStatus(e));
		}
	}

	private IContent getContent() throws TeamRepositoryException, BadRequestException {
		// Null only when the resource was built without content; content passed in directly skips
		// the remote lookup entirely.
		if (fContent == null) {
			TeamContent teamContent = getTeamContent();
			
			Content content = RepositoryFactory.eINSTANCE.createContent();
			content.setContentId(teamContent.getContentId());
			content.setCharacterEncoding(teamContent.getCharacterEncoding());
			content.setChecksum(teamContent.getContentHashCode().getValue());
			content.setContentLength(teamContent.getSize());
			content.setContentType(teamContent.getMediaType());
			
			fContent = content;
		}
		return fContent;
	}

	private TeamContent getTeamContent() throws BadRequestException,
			TeamRepositoryException {
		if (fTeamContent == null) {
			UUID contentId = ResourceUtils.getUUID(fContext.getPathVariable(VAR_ID));
			try {
				fTeamContent = fTeamContentService.get(contentId.getUuidValue());
			} catch (IOException exception) {
				// The IOException is wrapped so callers see only the repository exception
				// alongside BadRequestException.
				throw new TeamRepositoryException(exception);
			}
		}
		return fTeamContent;
	}

	@Override
	public IResourceRepresentation post(IResourceRequest request) {
		return StatusResourceRepresentation.METHOD_NOT_ALLOWED;
	}

	@Override
	public IResourceRepresentation put(IResourceRequest request) {
		return StatusResourceRepresentation.METHOD_NOT_ALLOWED;
	}

	@Override
	public IResourceRepresentation delete(IResourceRequest request) {
		return StatusResourceRepresentation.METHOD_NOT_ALLOWED;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return Messages.getClientString("ContentResource.TITLE_CONTENT");
	}

}
