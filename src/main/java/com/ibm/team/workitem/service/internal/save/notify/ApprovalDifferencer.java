/*
 * Compares the approvals of an old and a new work item and reports each difference through a set
 * of hook methods, returning whether anything differed. diff first subtracts the two descriptor
 * lists to find removed and added descriptors. For each descriptor present on both sides, it
 * brackets a series of field comparisons between startApproval and endApproval. Descriptors are
 * matched only by id, and individual approvals by descriptor id plus approver item id. The hooks
 * here are empty, so a subclass in this package that overrides them gets events in this order:
 * removals, additions, then per-descriptor start, name, type, due date, state, approvers added,
 * approvers removed, votes, end.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no fields, so each diff call is independent and the only results are the returned flag and
 * the hook calls.
 */
public class ApprovalDifferencer {
    
    /**
     * When isCreation is true, oldWorkItem is never read. The old list stays empty, so every new
     * descriptor is reported as added and none reaches the per-descriptor comparison.
     */
    boolean diff (IWorkItem oldWorkItem, 
                  IWorkItem newWorkItem,
                  boolean isCreation,
                  LocalizationContext lc)
    {
        boolean changed = false;
        IApprovals newApprovals = newWorkItem.getApprovals();

        List<IApprovalDescriptor> newDescriptors = newApprovals.getDescriptors();
        // A fresh list rather than null, so subtract and find can treat the creation case as "no
        // old descriptors" without a special path.
        List<IApprovalDescriptor> oldDescriptors = new ArrayList<IApprovalDescriptor>();
        // Stays null on creation; the code below dereferences it only inside the branch where an
        // old counterpart exists, which cannot happen then.
        IApprovals oldApprovals = null;
        if (!isCreation) {
            oldApprovals = oldWorkItem.getApprovals();
            oldDescriptors.addAll(oldApprovals.getDescriptors());
        }

        // Argument order decides direction: old minus new gives removals. Example: old ids {1,2}
        // and new ids {2,3} give removed {1} and added {3}, and only id 2 goes on to field
        // comparison.
        List<IApprovalDescriptor> removed = subtract(oldDescriptors, newDescriptors);
        if (removed.size() > 0){
            changed = true;   
            Iterator<IApprovalDescriptor> iter = removed.iterator();
            while (iter.hasNext()) {
                final IApprovalDescriptor ad = iter.next();
                // Removed descriptors exist only in the old approvals, so that is the collection
                // handed to the hook.
                removedApproval(oldApprovals, ad);
            }
        }
        List<IApprovalDescriptor> added = subtract(newDescriptors, oldDescriptors);
        if (added.size() > 0){
            changed = true;
            Iterator<IApprovalDescriptor> iter = added.iterator();
            while (iter.hasNext()) {
                final IApprovalDescriptor ad = iter.next();
                addedApproval(newApprovals, ad);
            }
        }
                
        Iterator<IApprovalDescriptor> iterator = newDescriptors.iterator();
        while (iterator.hasNext()) {
            IApprovalDescriptor newDescriptor = iterator.next();
            // Returns the old instance with the same id, so edits to name, type, date or state
            // show up as field changes rather than as a remove plus an add.
            IApprovalDescriptor oldDescriptor = find(oldDescriptors, newDescriptor);
            // descriptors without an old counterpart were already reported as added
            if( oldDescriptor != null ) {                
                startApproval(newDescriptor);

                String oldName = oldDescriptor.getName();
                String newName = newDescriptor.getName();
                // Null counts as a value: null to "x" and "x" to null are changes, while null to
                // null is not.
                if ((oldName == null) && (newName != null) || (oldName != null) && (!oldName.equals(newName))) {
                    changed = true;
                    nameChanged(newDescriptor, oldName, newName);
                }            
                // Type identifiers are expected to be non-null here. The hook receives localized
                // display names resolved through lc, not the raw identifiers.
                if (!oldDescriptor.getTypeIdentifier().equals(newDescriptor.getTypeIdentifier())) {
                    changed = true;
                    
                    typeChanged(newDescriptor,
                                WorkItemApprovals.getType(oldDescriptor.getTypeIdentifier()).getDisplayName(lc),
                                WorkItemApprovals.getType(newDescriptor.getTypeIdentifier()).getDisplayName(lc));
                }            
                Timestamp oldDueDate = oldDescriptor.getDueDate();
                Timestamp newDueDate = newDescriptor.getDueDate();
                // Reports a due date that was set to a different value or cleared; two nulls count
                // as unchanged.
                if ((newDueDate != null) && (!newDueDate.equals(oldDueDate)) || (newDueDate == null) && (oldDueDate != null)) {
                    changed = true;
                    dueDateChanged(newDescriptor, oldDueDate, newDueDate);
                }
                String oldCumulativeStateIdentifier = oldDescriptor.getCumulativeStateIdentifier();
                String newCumulativeStateIdentifier = newDescriptor.getCumulativeStateIdentifier();
                if (!oldCumulativeStateIdentifier.equals(newCumulativeStateIdentifier)) {
                    changed = true;

                    stateChanged(newApprovals, newDescriptor, oldCumulativeStateIdentifier, newCumulativeStateIdentifier);
                }
                // Approvals are compared per descriptor. Because matching ignores the approval
                // state, a changed vote is not reported as an approver added or removed.
                List<IApproval> oldContents = oldApprovals.getContents(oldDescriptor);
                List<IApproval> newContents = newApprovals.getContents(newDescriptor);
                // Determine added contributors
                List<IApproval> addedApprovals = subtract(newContents, oldContents);
                if (addedApprovals.size() > 0) {
                    changed = true;
                    approverAdded(newDescriptor, addedApprovals);
                }
                // Determine removed contributors
                List<IApproval> removedApprovals = subtract(oldContents, newContents);
                if (removedApprovals.size() > 0) {
                    changed = true;
                    approverRemoved(newDescriptor, removedApprovals);
                }
                // Nested scan over both sides; only approvers present in both lists can produce
                // voteChanged. The hook receives localized state names.
                Iterator<IApproval> oldApprovalsIterator = oldContents.iterator();
                while (oldApprovalsIterator.hasNext()) {
                    IApproval oldApproval = oldApprovalsIterator.next();
                    Iterator<IApproval> newApprovalsIterator = newContents.iterator();
                    while (newApprovalsIterator.hasNext()) {
                        IApproval newApproval = newApprovalsIterator.next();
                        if ((approvalDescriptorEquals(oldApproval.getDescriptor(),newApproval.getDescriptor())) && 
                                 (oldApproval.getApprover().sameItemId(newApproval.getApprover()))) {
                            if (!(oldApproval.getStateIdentifier().equals(newApproval.getStateIdentifier()))) {
                                changed = true;
                                
                                voteChanged(newApproval,
                                            newApproval.getApprover(),
                                            WorkItemApprovals.getState(oldApproval.getStateIdentifier()).getDisplayName(lc),
                                            WorkItemApprovals.getState(newApproval.getStateIdentifier()).getDisplayName(lc));
                            }

                        }
                    }
                }
                // Called after all other hooks for this descriptor. It is the only hook that gets
                // both the old and new descriptor plus the full new contents.
                endApproval(oldDescriptor, newDescriptor, newContents);
            }
        }
        return changed;
    }

    // Change hooks; they do nothing by default
    void removedApproval(IApprovals oldApprovals, IApprovalDescriptor ad){
    }
    void addedApproval(IApprovals newApprovals, IApprovalDescriptor ad){
    }
    void startApproval(IApprovalDescriptor newDescriptor) {
    }
    void voteChanged(IApproval newApproval,IContributorHandle approver,String oldStateName,String newStateName) {
    }
    void approverRemoved(IApprovalDescriptor ad, List<IApproval> removed) {                
    }
    void approverAdded(IApprovalDescriptor ad,List<IApproval> added) {
    }

    void stateChanged(IApprovals newApprovals, IApprovalDescriptor ad, String oldState,String newState) {
    }
    void dueDateChanged(IApprovalDescriptor ad, Timestamp oldDueDate,Timestamp newDueDate) {
    }
    void typeChanged(IApprovalDescriptor ad, String oldTypeName, String newTypeName) {
    }
    void nameChanged(IApprovalDescriptor ad, String oldName, String newName) {
    }
    void endApproval(IApprovalDescriptor oldDescriptor, IApprovalDescriptor newDescriptor,List<IApproval> newContents) {
    }
    
    //
    // utils
    //
    static List<IApprovalDescriptor> subtract(Collection<IApprovalDescriptor> newList, Collection<IApprovalDescriptor> oldList) {
        List<IApprovalDescriptor> added = new ArrayList<IApprovalDescriptor>();
        if( oldList == null ) {
            added.addAll(newList);
            return added;
        }
        if( newList == null ) {
            return added;
        }
        Iterator<IApprovalDescriptor> it = newList.iterator();
        while (it.hasNext()) {
            IApprovalDescriptor element = (IApprovalDescriptor) it.next();
            if (contains(oldList, element) == false) {
                added.add(element);
            }
        }
        return added;
    }
    
    static boolean contains(Collection<IApprovalDescriptor> comparelist, IApprovalDescriptor element) {
        if (find(comparelist, element) != null) {
            return true;
        } else {
            return false;
        }        
    }
    
    /**
     * Linear scan that returns the first element with the same id, or null. A null collection is
     * not handled.
     */
    static IApprovalDescriptor find(Collection<IApprovalDescriptor> comparelist, IApprovalDescriptor element) {
        Iterator<IApprovalDescriptor> it = comparelist.iterator();
        while (it.hasNext()) {
            IApprovalDescriptor compareElement = (IApprovalDescriptor) it.next();
            if (approvalDescriptorEquals(compareElement, element)) {
                return compareElement;
            }
        }
        return null;
    }
    
    static boolean approvalDescriptorEquals (IApprovalDescriptor left, IApprovalDescriptor right) {
    	// Identity is decided only by getId(); name, type, date and state are ignored. Both
    	// arguments must be ApprovalDescriptor instances, or the cast throws ClassCastException.
    	if (((ApprovalDescriptor)left).getId() == ((ApprovalDescriptor)right).getId()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Same shape as the descriptor variant, but an approval counts as present only when both its
     * descriptor id and its approver item id match.
     */
    static List<IApproval> subtract(List<IApproval> newList, List<IApproval> oldList) {
        List<IApproval> added = new ArrayList<IApproval>();
        if (oldList == null) {
            // Unlike the descriptor variant, this returns the caller's list itself rather than a
            // copy.
            return newList;
        }
        if (newList == null) {
            // there was nothing new - can easily compute "empty"-"anything" 
            return added;
        }
        Iterator<IApproval> it = newList.iterator();
        while (it.hasNext()) {
            IApproval approval = (IApproval) it.next();
            boolean found = false;
            Iterator<IApproval> compareIt = oldList.iterator();
            while (compareIt.hasNext()) {
                IApproval compareApproval = (IApproval) compareIt.next();
                if ((approvalDescriptorEquals(approval.getDescriptor(),compareApproval.getDescriptor()) && 
                     (approval.getApprover().sameItemId(compareApproval.getApprover())))) {
                    found = true;
                    break;
                }
            }
            // An approval is kept only when no element of the other list matched it; the inner
            // loop stops at the first match.
            if (!found)
                added.add(approval);
        }
        return added;
    }

}
