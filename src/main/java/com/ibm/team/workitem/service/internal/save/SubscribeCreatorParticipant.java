/*
 * Save participant that modifies the new state object directly and issues no save of its own. It
 * returns OK in every case, and only casts the new state to IWorkItem when the save is a creation.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.model.ISubscriptions;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Add the creator of the item as a subscriber of the item if this item is
 * being created.
 */

public class SubscribeCreatorParticipant extends WorkItemSaveParticipant {

    @Override
    public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter)
            throws TeamRepositoryException {
        if (saveParameter.isCreation()) {
            IWorkItem newWorkItem = (IWorkItem) saveParameter.getNewState();
            IContributorHandle creator = newWorkItem.getCreator();
            ISubscriptions subscriptions = newWorkItem.getSubscriptions();
            // The contains check keeps the creator from appearing twice when the subscriptions
            // already include them.
            if (!subscriptions.contains(creator))
                subscriptions.add(creator);
        }
        return Status.OK_STATUS;
    }
}
