/*
 * Maps attachments and attachment handles to AttachmentResource instances. Contexts for items are
 * built from this handler's registered path template, bound to the item UUID. When the full
 * attachment object is available, it is handed to the resource directly.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

/**
 * Resource provider for {@link AttachmentResource}.
 */

public class AttachmentResourceHandler extends AbstractResourceHandler implements IResourceHandler {

    /**
     * Key under which this handler's path template is registered; createItemContext uses it to
     * build item paths.
     */
    private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.attachment"; //$NON-NLS-1$

    @Override
    public IResource getResource(ResourceContext context) {
        // Context-only creation passes no attachment, so the resource has to find it from the
        // path.
        return getResource(context, null);
    }

    private IResource getResource(ResourceContext context, IAttachment attachment) {
        IWorkItemServer workItemServer = getService(IWorkItemServer.class);
        IContentService contentService = getService(IContentService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        return new AttachmentResource(context, attachment, workItemServer, contentService,
                itemService);
    }

    @Override
    public boolean canHandle(Object value) {
        return value instanceof AttachmentResource || value instanceof IAttachmentHandle;
    }

    /**
     * The IAttachment test precedes the handle test, so a full attachment is passed along instead
     * of being reduced to its handle. An AttachmentResource is returned as is, and any other value
     * yields null.
     */
    @Override
    public IResource getResourceFor(Object value) {
        if (value instanceof AttachmentResource) {
            AttachmentResource resource = (AttachmentResource) value;
            return resource;
        } else if (value instanceof IAttachment) {
            ResourceContext context = createItemContext(HANDLER_ID, (IAttachmentHandle) value);
            return getResource(context, (IAttachment) value);
        } else if (value instanceof IAttachmentHandle) {
            ResourceContext context = createItemContext(HANDLER_ID, (IAttachmentHandle) value);
            return getResource(context);
        }
        return null;
    }
}
