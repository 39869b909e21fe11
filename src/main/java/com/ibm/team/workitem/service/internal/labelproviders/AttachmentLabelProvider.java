/*
 * Turns an attachment handle into its display name for server-side labels by resolving the full
 * attachment through the auditable service. No image is offered.
 */
package com.ibm.team.workitem.service.internal.labelproviders;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.service.IAuditableServer;

import java.net.URL;

/**
 * Label provider for Attachments.
 */
public class AttachmentLabelProvider extends AbstractServerLabelProvider {

    public AttachmentLabelProvider() {
    }

    /**
     * Attachments have no icon, so callers always get null here whatever the element.
     */
    public URL getImageUrl(Object element) throws TeamRepositoryException {
        return null;
    }
    
    /**
     * The element must be an attachment handle. The context and its text hint are not read, so
     * every hint yields the same plain name.
     */
    public String getText(ServerLabelProviderContext context, Object element) throws TeamRepositoryException {
                
            IAttachment attachment = getAttachment((IAttachmentHandle) element);
            return attachment.getName();
    }

    private IAttachment getAttachment(IAttachmentHandle attachmentHandle) throws TeamRepositoryException {
        // The service is looked up anew on each call. Resolving with the default profile yields
        // the attachment whose name getText then reads.
        IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
        return (IAttachment) auditableServer.resolveAuditable(attachmentHandle, IAttachment.DEFAULT_PROFILE, null);
    }

}
