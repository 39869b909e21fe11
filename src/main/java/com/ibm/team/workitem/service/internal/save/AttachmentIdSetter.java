/*
 * Fills in bookkeeping on an attachment: a new attachment gets the current user as creator and the
 * current time as creation date, and one whose id is -1 gets the next id from the work item
 * service.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.model.Attachment;
import com.ibm.team.workitem.common.model.IAttachment;

import java.sql.Timestamp;

import org.eclipse.core.runtime.IProgressMonitor;

public class AttachmentIdSetter{
    
    public static void handle(IWorkItemCommon workItemCommon, IAttachment attachment) throws TeamRepositoryException {
        if (attachment.isNewItem()) {
            ((Attachment) attachment).setCreator(workItemCommon.getAuditableCommon().getUser());
            ((Attachment) attachment).setCreationDate(new Timestamp(System.currentTimeMillis()));
        }
        // Only -1 triggers numbering, so an attachment that already has an id keeps it when
        // handled again.
        if (attachment.getId() == -1) {
            ((Attachment) attachment).setId(computeId(workItemCommon, null));
        }
    }
    
    /**
     * handle passes a null monitor here.
     */
    public static int computeId(IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException{
        return workItemCommon.getNextAttachmentId(monitor);
    }
    
    public static void reset() {

    }
}
