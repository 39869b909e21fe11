package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.sql.Timestamp;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * On creation, assigns the id and creation date and refreshes comments of references to the new
 * item. On later saves, rejects any change of the id.
 */
public class WorkItemIdSetter extends WorkItemSaveParticipant {

    @Override
    public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
        IWorkItem newWorkItem = (IWorkItem) saveParameter.getNewState();
        // we only update the ID case of create
        if (saveParameter.isCreation()) {
            // An id of -1 marks an unassigned id. Only then is the next id drawn from the server,
            // so a created item that already carries an id keeps it.
            IWorkItemServer workItemServer = (IWorkItemServer)
                    auditableServer.getPeer(IWorkItemServer.class);

            // calculate new ID for work item
            if (newWorkItem.getId() == -1) {
                ((WorkItem)newWorkItem).setId(computeId(workItemServer, null));
            }

            // set the creation date if not yet set
            if (newWorkItem.getCreationDate() == null) {
                // A creation date supplied by the caller is kept; the current time is used only
                // when none is set.
                newWorkItem.setCreationDate(new Timestamp(System.currentTimeMillis()));
            }

            // update comment of references to this
            updateReferenceComments(newWorkItem, saveParameter);
        } else {
            // On updates the id is fixed. Any difference from the stored id fails the save with an
            // error status naming the old id.
            IWorkItem oldWorkItem = (IWorkItem) saveParameter.getOldState();

            // prohibit update of id
            if (oldWorkItem.getId() != newWorkItem.getId()) {
                return new Status(Status.ERROR,
                        "com.ibm.team.workitem.service", //$NON-NLS-1$
                        NLS.bind(Messages.getClientString("WorkItemIdSetter.UPDATE_ID_PROHIBITTED"), oldWorkItem.getId())); //$NON-NLS-1$
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * Updates the reference comments to a newly created work item to correctly
     * identify the referenced work item object.
     * @param saveParameter The save parameter of the work item being saved
     */
	private void updateReferenceComments(IWorkItem newWorkItem,	ISaveParameter saveParameter) {
		// The cast to WorkItemReferences gives access to all created references at once, across
		// link types.
		IReference[] createdReferences = ((WorkItemReferences) saveParameter
				.getNewReferences()).getCreatedReferences();

		// loop over the created references, we only filter work item
		// references since we only care about them
		for (IReference ref : createdReferences) {
			if (ref.getLink() == null)
				// Can not get Reference comment from link
				continue;

			// in bidirectional relation we also get the opposite reference
			// to comment
			IReference otherRef = null;
			// Identity comparison: ref must be the very source or target object of its link,
			// otherwise it is skipped. Only when the opposite end is an item reference to this new
			// work item is its comment rewritten, cut to the maximum reference comment length.
			if (ref == ref.getLink().getSourceRef()) {
				otherRef = ref.getLink().getTargetRef();
			} else if (ref == ref.getLink().getTargetRef()) {
				otherRef = ref.getLink().getSourceRef();
			} else {
				continue;
			}

			// filter work item references
			if (otherRef == ref || !otherRef.isItemReference()
					|| !((IItemReference) otherRef).getReferencedItem().sameItemId(newWorkItem)) {
				continue;
			}

			// otherwise we got a work item reference to this work item, we
			// update its comment
			((Reference) otherRef).setComment(WorkItemTextUtilities
					.getWorkItemText(newWorkItem, WorkItemLinkTypes
							.getMaxReferenceCommentLength()));
		}
	}

    /**
     * Each call draws a new id from the server.
     */
    public static int computeId(IWorkItemServer workItemServer, IProgressMonitor monitor) throws TeamRepositoryException {
        return workItemServer.getNextWorkItemId(monitor);
    }

	public static void reset() {
	}

}
