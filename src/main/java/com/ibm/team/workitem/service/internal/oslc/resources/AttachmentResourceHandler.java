package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

/**
 * Handler for the {@link AttachmentResource}
 *
 */
public class AttachmentResourceHandler extends AbstractService implements IResourceHandler {

    private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.attachment"; //$NON-NLS-1$

    @Override
	public IResource getResource(ResourceContext context) {
        // A null attachment leaves the resource to work from the item named in the context.
        return getResource(context, null);
    }

    /**
     * Services are looked up on every call rather than cached, so each resource gets the current
     * service instances.
     */
    private IResource getResource(ResourceContext context, IAttachment attachment) {
        IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
        IContentService contentService = (IContentService) getService(IContentService.class);
        IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);

        return new AttachmentResource(context, attachment, getPublicRepositoryURL(), workItemServer, contentService, repoService);
    }

    /**
     * Get an attachment resource from an attachment item or attachment item handle
     * @param type the items type of the variable
     * @param value an attachment item or attachment item handle
     */
    @Override
    public IResource getResourceFor(String type, Object value) {
        // If value is a attachment item then return it
        if (value instanceof IAttachment) {
            // An attachment is also a handle, so the context is built from the same handle either
            // way; this branch must come before the handle check or the loaded item would never be
            // passed on.
            ResourceContext context = ResourceUtils.createItemContext(HANDLER_ID, (IAttachmentHandle) value);
            // Passing the loaded item lets the resource use it directly instead of fetching it
            // again from the handle in the context.
            return getResource(context, (IAttachment) value);
        }
        // If value is a attachment item handle then create a resource context
        if (value instanceof IAttachmentHandle) {
            ResourceContext context = ResourceUtils.createItemContext(HANDLER_ID, (IAttachmentHandle) value);
            // Only the handle is known here, so the resource gets a null attachment and works from
            // the context alone.
            return getResource(context);
        }
        // Any other value, including null, is not handled by this handler.
        return null;
    }
}
