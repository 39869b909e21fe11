package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.ApprovalDateRegistry;

import java.sql.Timestamp;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Sets the approval date field for approvals that are new or have a new 
 * approval state, and clears it for pending approvals.
 * Sets/unsets the cumulative state date for approval descriptors after the approval state is updated
 */
public class ApprovalDateResolverUpdater extends WorkItemSaveParticipant {

    @SuppressWarnings("unchecked")
    @Override
    public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
        IWorkItem newWorkItem = (IWorkItem) saveParameter.getNewState();
        // Work item types not listed in ApprovalDateRegistry are left untouched and return OK. For
        // a new item the old state is null, so every non-pending approval is stamped as new.
        if (isApprovalDateSupportedOnWorkitem(newWorkItem)) {
            IApprovals newApprovals = newWorkItem.getApprovals();
            IWorkItem oldWorkItem = (IWorkItem) saveParameter.getOldState();
            IApprovals oldApprovals = oldWorkItem != null ? oldWorkItem.getApprovals() : null;

            List<IApprovalDescriptor> newApprDescs = newApprovals.getDescriptors();
            for (IApprovalDescriptor newApprDesc : newApprDescs) {
                List<IApproval> newApprs = newApprovals.getContents(newApprDesc);
                Timestamp lastStateChanged = null;
                for (IApproval abstractNewAppr : newApprs) {
                    Approval newAppr = (Approval) abstractNewAppr;
                    String state2Compare = newAppr.getStateIdentifier();
                    // A non-pending approval is stamped with the current time when it is new or
                    // its state differs from the old one. Otherwise it keeps its earlier date.
                    if(!WorkItemApprovals.PENDING_STATE.getIdentifier().equals(state2Compare)) {
                        boolean fndApprInOld = false;
                        if (oldApprovals != null) {
                            for (IApproval oldAppr : oldApprovals.getContents()) {
                                // Approvals are matched by internal id only. An old approval
                                // without an id never matches, so its new counterpart is treated
                                // as new and re-stamped.
                                if (isMatch(newAppr, (Helper)oldAppr)) {
                                    fndApprInOld = true;
                                    if(!state2Compare.equals(oldAppr.getStateIdentifier())) {
                                        newAppr.setStateDate(new Timestamp(System.currentTimeMillis()));
                                    }
                                    break;
                                }
                            }
                        }
                        if(!fndApprInOld) {
                            // the approval is new - no need to compare with the old approval
                            newAppr.setStateDate(new Timestamp(System.currentTimeMillis()));
                        }
                        
                        // lastStateChanged ends as the latest date among this descriptor's
                        // non-pending approvals. For example, dates 10:00 and 10:05 give 10:05.
                        // Pending approvals do not contribute.
                        Timestamp approvalTS = newAppr.getStateDate();
                        if (approvalTS != null) {
                            if(lastStateChanged == null) {
                                lastStateChanged = approvalTS;
                            }                            
                            lastStateChanged = approvalTS.compareTo(lastStateChanged) > 0 ? approvalTS : lastStateChanged;
                        }
                    } else { // approval's state is pending
                        // Pending approvals carry no state date.
                        newAppr.unsetStateDate();
                    }           
                }
                ApprovalDescriptor newApprDescImpl = (ApprovalDescriptor) newApprDesc;
                if(!WorkItemApprovals.PENDING_STATE.getIdentifier().equals(newApprDescImpl.getCumulativeStateIdentifier())) {
                    // if there are approvals that have changed their state, lastStateChanged will be set to a non-null value either by
                    // one of the approvals that have changed the state now or by a previous approval that has not changed its state
                    // if none of the approvals have changed their state here and have never had the state changed, then last is null                       
                    newApprDescImpl.setCumulativeStateDate(lastStateChanged != null ? lastStateChanged : new Timestamp(System.currentTimeMillis()));
                } else {
                    // if the cummulativeState is pending we need to clear the cummulativeDate field
                    newApprDescImpl.unsetCumulativeStateDate();
                }
            }
        }
        return Status.OK_STATUS;
    }
    
    /**
     * Both the global switch and membership of the item's type in the registered list are
     * required.
     */
    protected boolean isApprovalDateSupportedOnWorkitem(IWorkItem workitem) {
        if (ApprovalDateRegistry.getInstance().isApprovalDateSupported()) {
            return ApprovalDateRegistry.getInstance().getWorkItemTypes().contains(workitem.getWorkItemType());
        }
        return false;
    }
    
    private static boolean isMatch(Helper newState, Helper oldState) {
        if (oldState.getInternalId() != null) {
            return oldState.getInternalId().equals(newState.getInternalId());
        }
        
        // we require the internal id to match
        return false;
    }

    
}
