/*
 * Turns approval differences between work item states into a verb and a target for an activity
 * stream entry. Each overridden ApprovalDifferencer callback votes for a verb naming the kind of
 * change and a target naming the affected approval, and getVerb and getTarget read the outcome
 * from the two VoteResult fields. Descriptor-level edits such as approver, due date, type or name
 * changes all vote the generic work item change verb.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.WorkItemApprovals;

import java.sql.Timestamp;
import java.util.List;

public class ActivityStreamApprovalDifferencer extends ApprovalDifferencer {
    private VoteResult fVerb  = new VoteResult("http://galbenia.net/ns/cm#work-item/change");
    private VoteResult fTarget = new VoteResult("approvals");
    
    public String getVerb() {
        return fVerb.getResult();
    }
    
    public String getTarget() {
        return fTarget.getResult();
    }

    @Override
    void removedApproval(IApprovals oldApprovals, IApprovalDescriptor ad) {
        fVerb.vote("http://galbenia.net/ns/cm#approval/remove");
        fTarget.vote(approvalDescriptorToTargetString(ad));
    }

    @Override
    void addedApproval(IApprovals newApprovals, IApprovalDescriptor ad) {
        fVerb.vote("http://galbenia.net/ns/cm#approval/add");
        fTarget.vote(approvalDescriptorToTargetString(ad));
    }

    @Override
    void voteChanged(IApproval newApproval, IContributorHandle approver, String oldStateName,
            String newStateName) {
        IApprovalDescriptor ad =  newApproval.getDescriptor();
        // The check uses the descriptor's cumulative state, not the newStateName argument. If that
        // state is neither approved nor rejected, no verb vote is cast here, but the target vote
        // below still is.
        if( ad.getCumulativeStateIdentifier().equals(WorkItemApprovals.APPROVED_STATE.getIdentifier())) {
            fVerb.vote("http://galbenia.net/ns/cm#approval/approve");
        } else if(ad.getCumulativeStateIdentifier().equals(WorkItemApprovals.REJECTED_STATE.getIdentifier()))  {
                fVerb.vote("http://galbenia.net/ns/cm#approval/reject");
        }
        fTarget.vote(approvalDescriptorToTargetString(ad));
    }

    @Override
    void approverRemoved(IApprovalDescriptor ad, List<IApproval> removed) {
        approvalDescriptorChanged(ad);
    }

    @Override
    void approverAdded(IApprovalDescriptor ad, List<IApproval> added) {
        approvalDescriptorChanged(ad);
    }

    @Override
    void dueDateChanged(IApprovalDescriptor ad, Timestamp oldDueDate,
            Timestamp newDueDate) {
        approvalDescriptorChanged(ad);
    }

    @Override
    void typeChanged(IApprovalDescriptor ad, String oldTypeName, String newTypeName) {
        approvalDescriptorChanged(ad);
    }

    @Override
    void nameChanged(IApprovalDescriptor ad, String oldName, String newName) {
        approvalDescriptorChanged(ad);
    }

    /**
     * Shared by the five descriptor-level callbacks, so they always vote the same verb as each
     * other.
     */
    private void approvalDescriptorChanged(IApprovalDescriptor ad) {
        fVerb.vote("http://galbenia.net/ns/cm#work-item/change");
        fTarget.vote(approvalDescriptorToTargetString(ad));
    }
    
    private String approvalDescriptorToTargetString(IApprovalDescriptor ad) {
        // The target is the approval name in single quotes, so an approval named Review gives
        // 'Review'.
        return "'" + ApprovalEventGenerator.getName(ad) + "'";
    }
}
