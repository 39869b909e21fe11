/*
 * Exposes one attachment as an item resource. The attachment is found from the path parameter,
 * which is either a numeric attachment id or whatever the ItemResource superclass accepts.
 * updateResource copies the name, description and uploaded content from the request parameters
 * onto a working copy. It stores the bytes through the content service and saves the attachment
 * only when asked. Each update returns a new AttachmentResource around the resulting attachment.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.service.internal.rest.RestUtils;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IRequestParameter;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;

import java.io.IOException;

/**
 * Resource for attachments.
 */
public class AttachmentResource extends ItemResource<IAttachment> {

    private final IWorkItemCommon fWorkItemCommon;
    private final IContentService fContentService;

    public AttachmentResource(ResourceContext context, IAttachment attachment,
            IWorkItemCommon workItemCommon, IContentService contentService,
            IRepositoryItemService itemService) {
        super(context, attachment, IAttachment.ITEM_TYPE, "attachment", itemService); //$NON-NLS-1$
        fContentService = contentService;
        fWorkItemCommon = workItemCommon;
    }

    /**
     * A purely numeric path segment such as "42" is treated as the attachment's numeric id and
     * looked up with the full profile; any other value falls back to the superclass lookup.
     */
    @Override
    public IAuditableHandle getItemHandle() throws BadRequestException, TeamRepositoryException {
        String attachmentId = getPathParameter();
        if (RestUtils.isInteger(attachmentId)) {
            int id = Integer.parseInt(attachmentId);
            return fWorkItemCommon.findAttachmentById(id, IAttachment.FULL_PROFILE, null);
        } else {
            return super.getItemHandle();
        }
    }

    /**
     * Attributes of type "content" are mapped through the registry, so the attachment's content
     * becomes a resource of its own rather than a plain value.
     */
    @Override
    protected IResource getResource(String attributeId, String attributeType, Object value)
            throws TeamRepositoryException {
        if ("content".equals(attributeType)) { //$NON-NLS-1$
            return ResourceHandlerRegistry.getInstance().getResource(value);
        } else {
            return super.getResource(attributeId, attributeType, value);
        }
    }

    @Override
    public IResource updateResource(RequestParameters parameters, boolean store)
            throws TeamRepositoryException, BadRequestException {
        // Edits go to a working copy of the found attachment, so the item returned by findItem is
        // left unchanged.
        IAttachment attachment = (IAttachment) findItem().getWorkingCopy();

        if (parameters.hasParameter("name")) { //$NON-NLS-1$
            attachment.setName(parameters.getParameter("name").getValue()); //$NON-NLS-1$
        }

        if (parameters.hasParameter("description")) { //$NON-NLS-1$
            attachment.setDescription(parameters.getParameter("description") //$NON-NLS-1$
                    .getValue());
        }
        if (parameters.hasParameter("content")) { //$NON-NLS-1$

            IRequestParameter parameter = parameters.getParameter("content"); //$NON-NLS-1$
            /* if there is no name defined, use the names from the input stream */
            if (attachment.getName().length() == 0 && parameter.getValueName() != null) {
                // The uploaded file name is used only when the attachment has no name yet. A name
                // given in this same request was applied above and therefore wins.
                attachment.setName(parameter.getValueName());
            }
            try {
                // The content is stored without line delimiter conversion and carries the hash of
                // the uploaded stream. It is linked to the previous content id as its predecessor.
                // A read failure surfaces as a TeamRepositoryException.
                HashCode hashCode = HashCode.createHashCode(parameter.getInputStream());
                IContent content = fContentService.storeContent3(parameter.getContentType(), parameter
                        .getCharacterEncoding(), LineDelimiter.LINE_DELIMITER_NONE, parameter
                        .getInputStream(), parameter.getSize(), getPredecessorId(attachment),
                        hashCode);
                attachment.setContent(content);
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
        }
        // Without store, the changes exist only in the returned resource's attachment; with store,
        // the saved attachment replaces the working copy.
        if (store) {
            attachment = fWorkItemCommon.saveAttachment(attachment, null);
        }
        return new AttachmentResource(getContext(), attachment, fWorkItemCommon, fContentService,
                getItemService());

    }

    /**
     * Returns the current content id, so that new content is stored as its successor, or null when
     * the attachment has no content yet.
     */
    private UUID getPredecessorId(IAttachment attachment) {
        IContent content = attachment.getContent();

        return content == null ? null : content.getContentId();
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return findItem().getName();
    }
    
}
