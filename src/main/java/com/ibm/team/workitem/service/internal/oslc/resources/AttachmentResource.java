/*
 * Represents one work item attachment as an OSLC resource, covering reading it, choosing its
 * representation, updating its title, description and stored content, and deleting it. Items are
 * found either by a numeric attachment id in the path or by the inherited lookup. Updates work on
 * a working copy and store new content through the content service. When asked, they also save
 * through the work item common API, and they return a fresh resource wrapping the resulting
 * attachment.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.oslc.representations.AttachmentRepresentation;
import com.ibm.team.workitem.service.internal.rest.RestUtils;

import java.io.IOException;
import java.util.List;

public class AttachmentResource extends ItemResource<IAttachment> {

	/**
	 * Request parameter names read by update; each is applied only when present.
	 */
	private static final Property TITLE = new Property("title");
	private static final Property DESCRIPTION = new Property("description");
	private static final Property CONTENT = new Property("content");

	private final IWorkItemCommon fWorkItemCommon;
	private final IContentService fContentService;
	private final String fPublicUrl;

	public AttachmentResource(ResourceContext context, IAttachment attachment, String publicUrl, IWorkItemCommon workItemCommon, IContentService contentService, IRepositoryItemService itemService) {
		super(context, attachment, IAttachment.ITEM_TYPE, "attachment", itemService);
		fPublicUrl = publicUrl;
		fContentService = contentService;
		fWorkItemCommon = workItemCommon;
	}

	@Override
	public IResourceRepresentation getRepresentation(IResourceRequest request) throws UnacceptableMediaTypeException {
		List<ContentType> contentTypes = request.getRequestedContentTypes();
		// The first requested type that is a wildcard or unknown selects the raw attachment
		// representation with that type; if none match, the inherited representation is used.
		for (ContentType contentType : contentTypes) {
			if (HttpUtil.MediaType.ANY.toString().equals(contentType.getMimeType()) || ContentType.UNKNOWN.equals(contentType)) {
				return new AttachmentRepresentation(this, request, contentType, fPublicUrl, fContentService);
			}
		}
		return super.getRepresentation(request);
	}

	@Override
	public IAuditableHandle getItemHandle() throws BadRequestException, TeamRepositoryException {
		String attachmentId = getPathParameter();
		// A path segment such as 42 is treated as the numeric attachment id and looked up with the
		// full profile; anything else falls back to the inherited handle lookup.
		if (RestUtils.isInteger(attachmentId)) {
			return fWorkItemCommon.findAttachmentById(Integer.parseInt(attachmentId), IAttachment.FULL_PROFILE, null);
		}
		return super.getItemHandle();
	}

	@Override
	protected IResource getResource(String attributeId, String attributeType, Object value) throws TeamRepositoryException {
		// Content attributes bypass the inherited mapping and go straight to the registry by type.
		if ("content".equals(attributeType))
			return ResourceHandlerRegistry.getInstance().getResource(attributeType, value);
		return super.getResource(attributeId, attributeType, value);
	}

	@Override
	public ICompositeResource update(RequestParameters parameters, boolean store) throws TeamRepositoryException, BadRequestException {
		IAttachment attachment = (IAttachment) findItem().getWorkingCopy();

		if (parameters.hasParameter(TITLE))
			attachment.setName(parameters.getParameter(TITLE).getValue());

		if (parameters.hasParameter(DESCRIPTION))
			attachment.setDescription(parameters.getParameter(DESCRIPTION).getValue());

		if (parameters.hasParameter(CONTENT)) {
			IRequestParameter parameter = parameters.getParameter(CONTENT);
			// The title is applied before this check, so an explicit title wins. The uploaded file
			// name is only used while the name is still empty, for example when no title was given
			// and the attachment had none.
			if (attachment.getName().length() == 0 && parameter.getValueName() != null)
				attachment.setName(parameter.getValueName());

			try {
				// The hash is computed from one read of the parameter's stream and passed, with a
				// second stream, to storeContent3, together with the id of the current content as
				// predecessor.
				HashCode hashCode = HashCode.createHashCode(parameter.getInputStream());
				IContent content = fContentService.storeContent3(parameter.getContentType(), parameter.getCharacterEncoding(), LineDelimiter.LINE_DELIMITER_NONE, parameter.getInputStream(), parameter.getSize(),
					getPredecessorId(attachment), hashCode);
				attachment.setContent(content);
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}

		// With store false the changes stay unsaved, and the returned resource wraps the working
		// copy.
		if (store)
			attachment = fWorkItemCommon.saveAttachment(attachment, null);

		return new AttachmentResource(getContext(), attachment, fPublicUrl, fWorkItemCommon, fContentService, getItemService());
	}

	/**
	 * Null when the attachment has no content yet, for example on its first upload.
	 */
	private UUID getPredecessorId(IAttachment attachment) {
		IContent content = attachment.getContent();
		return (content == null) ? null : content.getContentId();
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return findItem().getName();
	}

	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		// The location is built from getItemHandle, so a numeric path id yields the location of
		// the attachment found by that id.
		return Location.itemLocation(getItemHandle(), null);
	}

	@Override
	public void delete() throws TeamRepositoryException, BadRequestException {
		// The found attachment is passed as its own handle to delete it.
		fWorkItemCommon.deleteAttachment((IAttachmentHandle) findItem(), null);
	}
}
