/*
 * Re-applies the work item type when a work item is new or its project area or type id has
 * changed. The new type and, for an existing item, the old type are both looked up through
 * IWorkItemServer. The update runs only when the new type can be resolved, so an unknown type
 * leaves the item unchanged. The method always returns OK, so this participant never adds a status
 * to the save result.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class WorkItemTypeUpdater extends WorkItemSaveParticipant  {
    @Override
    public IStatus handleNotifySave(IAuditableServer server, ISaveParameter saveParameter) throws TeamRepositoryException {
        IWorkItem oldState = (IWorkItem)saveParameter.getOldState();
        IWorkItem newState = (IWorkItem)saveParameter.getNewState();
        // Overload resolution picks by static type: handles are compared by item id through the
        // IItemHandle overload, and other values through equals.
        if (oldState == null || !equals(oldState.getProjectArea(), newState.getProjectArea()) || !equals(oldState.getWorkItemType(), newState.getWorkItemType())) {
            IWorkItemServer workItemServer = server.getService(IWorkItemServer.class);
            // we only update the work item type if we can resolve it
            IWorkItemType type = workItemServer.findWorkItemType(newState.getProjectArea(), newState.getWorkItemType(), null);
            IWorkItemType oldType = null;
            if (oldState != null) {
                // The old type is looked up only for an existing item and stays null for a new
                // one.
                oldType = workItemServer.findWorkItemType(oldState.getProjectArea(), oldState.getWorkItemType(), null);
            }
            if (type != null) {
                workItemServer.updateWorkItemType(newState, type, oldType, null);
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * A null-safe equality check. Two nulls, or the same object, are equal; a null first argument
     * with a non-null second argument is unequal.
     */
    private boolean equals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * The same null handling as above, but handles are matched by item id instead of equals.
     */
    private boolean equals(IItemHandle a, IItemHandle b) {
        if (a == b) {
            return true;
        }
        if (a == null) {
            return false;
        }
        return a.sameItemId(b);
    }
}
