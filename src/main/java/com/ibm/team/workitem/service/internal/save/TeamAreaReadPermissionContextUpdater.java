/*
 * Recomputes a work item's read-permission context during save. handleNotifySave compares the old
 * and new states and, when the category, target iteration or context id differs, calls
 * updateWorkItemContext. That method leaves contexts chosen explicitly (public, an access group, a
 * contributor, or another project area) alone and otherwise sets the context from the category's
 * read-access flag. equalsContext is a standalone comparison of two categories' read-access
 * settings.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.AuditableCommon;
import com.ibm.team.workitem.common.internal.util.PermissionContext;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Update the permissionContextId with the proper process area if the category does not have an
 * explicit assignment to additional context. Work Item in this category will only be viewable in
 * the context of the process area
 */
public class TeamAreaReadPermissionContextUpdater extends WorkItemSaveParticipant {

    /**
     * Always returns OK; the only effect is the possible change to the new work item's context id.
     */
    @Override
    public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
        IWorkItem oldWorkItem = (IWorkItem) saveParameter.getOldState();
        IWorkItem newWorkItem = (IWorkItem) saveParameter.getNewState();
        
        // A null old state, as on creation, makes hasContextChanged report a change, so such a
        // work item is always checked.
        if (needsUpdate(oldWorkItem, newWorkItem)) {
            IAuditableCommon auditableCommon = saveParameter.getSaveOperationParameter().getAuditableCommon();
            // The peer lookup supplies the work item service that both the process-area lookup and
            // the category resolution in updateWorkItemContext go through.
            IWorkItemCommon workItemCommon = (IWorkItemCommon)auditableCommon.getPeer(IWorkItemCommon.class);
            
            updateWorkItemContext(newWorkItem, workItemCommon);
        }
        return Status.OK_STATUS;
    }

    /**
     * Public and static so callers outside the save flow can apply the same rule; a work item with
     * no category keeps its current context.
     */
    public static void updateWorkItemContext(IWorkItem newWorkItem, IWorkItemCommon workItemCommon) throws TeamRepositoryException {
        if (!hasExplicitAssignment(newWorkItem, workItemCommon)) {
            ICategoryHandle categoryHandle = newWorkItem.getCategory();
            if (categoryHandle != null) {
                ICategory category = (ICategory) workItemCommon.getAuditableCommon().resolveAuditable(categoryHandle, ICategory.SMALL_PROFILE, null);
                // Read access enabled on the category restricts the item to the process area that
                // findProcessArea resolves for it; otherwise the context goes back to the default.
                if (category.isReadAccessEnabled()) {
                    IProcessAreaHandle processArea = workItemCommon.findProcessArea(newWorkItem, null);
                    newWorkItem.setContextId(processArea.getItemId());
                }
                else {
                    PermissionContext.setDefault(newWorkItem);
                }
            }
        }
    }

    /**
     * Two categories give the same context when both have read access disabled, or both have it
     * enabled with team-area lists of equal length whose entries match position by position; the
     * order counts, so [A, B] against [B, A] yields false.
     */
    public static boolean equalsContext(ICategory givenCategory, ICategory currentCategory) {
        if (givenCategory.isReadAccessEnabled() != currentCategory.isReadAccessEnabled())
            return false;

        if (givenCategory.isReadAccessEnabled()) {
            List<ITeamAreaHandle> givenTeams = givenCategory.getAssociatedTeamAreas();
            List<ITeamAreaHandle> currentTeams = currentCategory.getAssociatedTeamAreas();
            if (givenTeams.size() != currentTeams.size())
                return false;
            
            for (int i=0; i<givenTeams.size();i++) {
                if (!givenTeams.get(i).sameItemId(currentTeams.get(i))) {
                    return false;
                }
            }
            return true;
        }
        // both get default context
        return true;
    }

    /**
     * Returns true when the current context should be kept: the public context, an access group, a
     * contributor, or a project area other than the item's own; only the item's own project area
     * or any other resolved item returns false.
     */
    private static boolean hasExplicitAssignment(IWorkItem workItem, IWorkItemCommon workItemCommon) {
        UUID contextId = workItem.getContextId();
        if (IContext.PUBLIC.equals(contextId))
            return true;
        try {
            AuditableCommon auditableCommonImpl = (AuditableCommon)workItemCommon.getAuditableCommon();
            IAccessGroup accessGroup = auditableCommonImpl.getAccessGroupForGroupContextId(contextId, null);
            if (accessGroup != null)
                return true;

            IItem item = auditableCommonImpl.fetchItem(contextId, null);
            if (item instanceof IProjectArea) {
                // if the context is not the project area the work item belongs to - it is explicitly allocated there
                return !item.sameItemId(workItem.getProjectArea());
            } else if (item instanceof IContributor ) {
                return true;
            } 
            return false;
        } catch (TeamRepositoryException e) {
        	// can't resolve the context - treat it as explicitly assigned
            return true;
        }
    }
    
    private boolean needsUpdate(IWorkItem oldWorkItem, IWorkItem newWorkItem) {
        if (hasCategoryChanged(oldWorkItem, newWorkItem) || 
                hasIterationChanged(oldWorkItem, newWorkItem) || 
                hasContextChanged(oldWorkItem, newWorkItem)) {
             return true;
        }
        return false;
    }

    private boolean hasCategoryChanged(IWorkItem oldWorkItem, IWorkItem newWorkItem) {
        // A null old work item counts as having no category; two null categories compare as
        // unchanged, while exactly one null falls through to the reference test and counts as a
        // change.
        ICategoryHandle oldCategory = oldWorkItem != null ? oldWorkItem.getCategory() : null;
        ICategoryHandle newCategory = newWorkItem.getCategory();
        if (oldCategory != null && newCategory != null)
            return !oldCategory.sameItemId(newCategory);

        if (oldCategory != newCategory)
            return true;

        return false;
    }
    
    private boolean hasIterationChanged(IWorkItem oldWorkItem, IWorkItem newWorkItem) {
        // Same null handling as the category check, applied to the target iteration.
        IIterationHandle oldIteration = oldWorkItem != null ? oldWorkItem.getTarget() : null;
        IIterationHandle newIteration = newWorkItem.getTarget();
        if (oldIteration != null && newIteration != null)
            return !oldIteration.sameItemId(newIteration);

        if (oldIteration != newIteration)
            return true;

        return false;
    }

    private boolean hasContextChanged(IWorkItem oldWorkItem, IWorkItem newWorkItem) {
        if (oldWorkItem == null)
            return true;
        return !oldWorkItem.getContextId().equals(newWorkItem.getContextId());
    }

}
