/*
 * Maintains the upvoters list and vote score of a work item on save. handleNotifySave returns
 * early when the project area has no voters attribute or the item lacks it. On creation it first
 * trims copied voters, then compares the old and new voter sets, rejects duplicate entries and any
 * change touching someone other than the saving user, and finally writes the number of voters into
 * the score attribute when the item has one.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

public class VotesParticipant extends WorkItemSaveParticipant {
    
    /**
     * Used for both attribute lookups, the upvoters list and the score.
     */
    private IWorkItemServer fWorkItemServer;
    
    public VotesParticipant(IWorkItemServer workItemServer) {
        fWorkItemServer = workItemServer;
    }
    
    @Override
    public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
        // Holds the INFO status from handleCreation, which is returned at the end only if both
        // later checks pass; an error from either check replaces it.
        IStatus result = Status.OK_STATUS;
        IWorkItem newItem = (IWorkItem) saveParameter.getNewState();
        IContributorHandle loggedInUser = auditableServer.getUser();
        
        if (!supportsVoting(newItem)) {
            return result;
        }
        if (saveParameter.isCreation()) {
            // This runs before the voters are read below, so the trimmed list is what gets
            // checked; after trimming only the saving user's own vote can remain.
            result = handleCreation(loggedInUser, newItem);
        }
        IWorkItem oldItem = (IWorkItem) saveParameter.getOldState();
        Collection<IContributorHandle> newVotersList = getVotersList(newItem);
        // A null old state, as on creation, gives an empty list here, so every voter in the new
        // state counts as added.
        Collection<IContributorHandle> oldVotersList = getVotersList(oldItem);
        Set<IContributorHandle> newVotersSet = new ItemHandleAwareHashSet<IContributorHandle>(newVotersList);
        Set<IContributorHandle> oldVotersSet = new ItemHandleAwareHashSet<IContributorHandle>(oldVotersList);
        
        IStatus duplicatesCheck = checkForDuplicates(newVotersList, newVotersSet);
        if (!duplicatesCheck.isOK()) {
            return duplicatesCheck;
        }
        
        IStatus contributorCheck = checkChangesByLoggedInContributor(newVotersSet, oldVotersSet, loggedInUser);
        if (!contributorCheck.isOK()) {
            return contributorCheck;
        }
        // The set size equals the list size here because duplicates were already rejected.
        updateVotes(newItem, newVotersSet.size());
        return result;
    }
    
    private IStatus handleCreation(IContributorHandle loggedInUser, IWorkItem workItem) throws TeamRepositoryException {
        Collection<IContributorHandle> voters = getVotersList(workItem);
        boolean ownVote = new ItemHandleAwareHashSet<IContributorHandle>(voters).contains(loggedInUser);
        // Voters are dropped unless the list is empty or holds only the saving user; for example
        // voters [U, X] saved by U become [U], and [X] becomes empty, each with an INFO status.
        if (!voters.isEmpty() && !(voters.size() == 1 && ownVote)) {
            workItem.setValue(getVotersListAttribute(workItem.getProjectArea()),
                    ownVote ? Arrays.asList(loggedInUser) : Collections.<IContributorHandle>emptyList());
            return new Status(IStatus.INFO, "com.ibm.team.workitem.service", //$NON-NLS-1$
                Messages.getClientString("VotesParticipant.DROPPED_VOTERS_ON_COPY_INFO")); //$NON-NLS-1$
        }
        return Status.OK_STATUS;
    }

    private boolean supportsVoting(IWorkItem newItem) throws TeamRepositoryException {
        IAttribute voterListAttribute = getVotersListAttribute(newItem.getProjectArea());
        if (voterListAttribute != null && newItem.hasAttribute(voterListAttribute)) {
            return true;
        }
        return false;
    }
    
    private void updateVotes(IWorkItem item, int votesCount) throws TeamRepositoryException {
        // The score is written only when the item has the score attribute; otherwise the voters
        // list is still validated but no count is stored.
        IAttribute attribute = fWorkItemServer.findAttribute(item.getProjectArea(), "com.ibm.team.workitem.attribute.voting.score", new NullProgressMonitor());
        if (item.hasAttribute(attribute)) {
            item.setValue(attribute, votesCount);
        }
    }

    private IStatus checkChangesByLoggedInContributor(Set<IContributorHandle> newVotersSet, Set<IContributorHandle> oldVotersSet, IContributorHandle loggedInUser) {
        // The symmetric difference of the two sets: old {A} and new {A, U} saved by U gives {U}
        // and passes, new {A, B} gives {B} and fails, and an unchanged set gives {} and passes.
        ItemHandleAwareHashSet<IContributorHandle> diff = new ItemHandleAwareHashSet<IContributorHandle>(getSetDifference(newVotersSet, oldVotersSet));
        diff.addAll(getSetDifference(oldVotersSet, newVotersSet));
        
        if (!containsOnly(loggedInUser, diff)) {
            return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", Messages.getClientString("VotesAttributeUpdater.WRONG_VOTER_ERROR")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return Status.OK_STATUS;
    }

    private boolean containsOnly(IContributorHandle user, Set<IContributorHandle> set) {
        if ((set.size() == 0) || (set.size() == 1 && set.contains(user))) {
            return true;
        }
        return false;
    }

    private Set<IContributorHandle> getSetDifference(Set<IContributorHandle> set, Set<IContributorHandle> toRemove) {
        ItemHandleAwareHashSet<IContributorHandle> diff = new ItemHandleAwareHashSet<IContributorHandle>(set);
        diff.removeAll(toRemove);
        return diff;
    }
    
    private IStatus checkForDuplicates(Collection<IContributorHandle> newVotersList, Set<IContributorHandle> newVotersSet) {
        // A list with a voter listed twice, such as [U, U], yields a set of one entry, so the size
        // mismatch signals the duplicate.
        if (newVotersList.size() != newVotersSet.size()) {
            return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", Messages.getClientString("VotesAttributeUpdater.DUPLICATE_VOTES_ERROR")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return Status.OK_STATUS;
    }

    /**
     * Each case without a readable voters value, whether a null item, a missing attribute or a
     * null value, gives an empty list rather than null.
     */
    private Collection<IContributorHandle> getVotersList(IWorkItem workItem) throws TeamRepositoryException {
        if (workItem == null) {
            return Collections.emptyList();
        }
        IAttribute votersListAttribute = getVotersListAttribute(workItem.getProjectArea());
        if (votersListAttribute == null) {
            return Collections.emptyList();
        }
        if (!workItem.hasAttribute(votersListAttribute)) {
            return Collections.emptyList();
        }
        Collection<IContributorHandle> value = (Collection<IContributorHandle>) workItem.getValue(votersListAttribute);
        return value == null ? Collections.<IContributorHandle>emptyList() : value;
    }

    private IAttribute getVotersListAttribute(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        return fWorkItemServer.findAttribute(projectAreaHandle, "com.ibm.team.workitem.attribute.voting.upvoters", new NullProgressMonitor()); //$NON-NLS-1$
    }
}
