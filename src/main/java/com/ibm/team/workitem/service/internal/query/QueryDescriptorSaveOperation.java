/*
 * Authorizes and performs the save of a query descriptor. The caller builds it with the new
 * working copy and the prior stored state, which is null for a new query. It then calls initialize
 * to pick the process areas, reads getActions to learn which permissions the change needs, and
 * calls run to store the item. A private query asks for the whole inherited permission set; any
 * other query asks for one action per kind of change (conditions, sharing, other attributes).
 * Process areas come from the union of both copies' process-area share targets: the first is
 * primary and the rest are secondary, and with none the project area is primary.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.query.QueryDescriptor;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.query.IAssociation;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Contributed operation to authorize query saving.
 */
public class QueryDescriptorSaveOperation extends AbstractQueryDescriptorOperation {
    
    /** the id of the query save operation */
    public static final String QUERYDESCRIPTOR_SAVE_OPERATION_ID = "com.ibm.team.workitem.server.saveQuery"; //$NON-NLS-1$
    
    /** a permission for modifying a query's saved conditions (e.g. the expression content) */
    public static final String ACTION_MODIFY_CONDITIONS = "modify/conditions";        //$NON-NLS-1$
    /** a permission for modifying a query's shared targets */
    public static final String ACTION_MODIFY_SHARING = "modify/sharing";              //$NON-NLS-1$
    /** a permission for modifying a query's name, description and tags */
    public static final String ACTION_MODIFY_OTHER      = "modify/other";             //$NON-NLS-1$
    
    private final QueryDescriptor fNewItem;
    private final QueryDescriptor fPreviousItem;
    /**
     * Primary area for the permission check; null until initialize has run.
     */
    private IProcessArea fProcessArea;
    /**
     * Result of saveItem; null until run completes.
     */
    private IQueryDescriptor fSavedItem;
    /**
     * Process areas beyond the primary one; while still null before initialize, the inherited
     * secondary areas are reported instead.
     */
    private List<IProcessArea> fAssociatedProcessAreas;

    public QueryDescriptorSaveOperation(IQueryDescriptor newItem, IQueryDescriptor previousItem, QueryRepositoryService service) {
        super(QUERYDESCRIPTOR_SAVE_OPERATION_ID, service);
        // Only a working copy may be saved; any other copy fails the assertion before a field is
        // set.
        Assert.isTrue(newItem.isWorkingCopy());
        this.fNewItem = (QueryDescriptor) newItem;
        this.fPreviousItem = (QueryDescriptor) previousItem;
    }
    public IOperationReport run(IBehaviorConfiguration config, IProgressMonitor monitor) throws TeamRepositoryException { 
        // The item returned by the repository, not fNewItem, is kept for getSavedItem, and no
        // operation report is produced.
        fSavedItem = (IQueryDescriptor) getRepositoryItemService().saveItem(fNewItem);
        return null;
    }
    
    public String[] getActions() {
        
        // A private query skips the change detection below and asks for every permission.
        if (isPrivateQuery())
        {
            return ALL_PERMISSIONS;
        }
        // Otherwise each kind of change adds one action: renaming a shared query with unchanged
        // conditions and targets yields just modify/other, and a save with no change yields an
        // empty array.
        ArrayList<String> actions = new ArrayList<String>();
        if (conditionsModified()) {
            actions.add(ACTION_MODIFY_CONDITIONS);
        }
        if (sharingModified()) {
            actions.add(ACTION_MODIFY_SHARING);
        }
        if (otherAttributesModified()) {
            actions.add(ACTION_MODIFY_OTHER);
        }
        return actions.toArray(new String[actions.size()]);
    }
    
    @Override
    public IProcessArea getProcessArea() {
        return fProcessArea;
    }
    
    @Override
    public IProcessArea[] getSecondaryProcessAreas() {
        if (fAssociatedProcessAreas != null) {
            return fAssociatedProcessAreas.toArray(new IProcessArea[fAssociatedProcessAreas.size()]);
        } else {
            return super.getSecondaryProcessAreas();
        }
    }
    
    /**
     * Every secondary area is checked against the same actions as the primary one.
     */
    public String[] getSecondaryActions(IProcessArea secondaryArea) {
        return getActions();
    }
    
    public IQueryDescriptor getSavedItem() {
        return fSavedItem;
    }
    
    public void initialize() throws TeamRepositoryException {
        // Resolves the union of process areas shared by the new and previous copy; this must run
        // before the area getters are used.
        fAssociatedProcessAreas = resolveProcessAreas(getAssociatedProcessAreas());
        if (fAssociatedProcessAreas.isEmpty()) {//Private query
            // With no shared areas, the query's project area, fetched completely, becomes the
            // primary area.
            fProcessArea = (IProjectArea) getRepositoryItemService().fetchItem(fNewItem.getProjectArea(), IRepositoryItemService.COMPLETE);    
        } else {
            // Otherwise the first resolved area is primary, and removing it leaves only the
            // secondary areas in the list.
            fProcessArea = fAssociatedProcessAreas.remove(0);
        }
    }
    /**
     * Checks if any attribute but the expression or project have been modified
     * @return true if other attributes have been modified
     */
    private boolean otherAttributesModified() {
        // A new query with no previous state always counts as changed.
        if (fPreviousItem == null) {
            return true;
        } else {
            // Name, description and tags are compared in that order and the first difference
            // returns true; equals is called on the new copy's values, so they must not be null
            // here.
            if (!fNewItem.getName().equals(fPreviousItem.getName())) {
                return true;
            } else if (!fNewItem.getDescription().equals(fPreviousItem.getDescription())) {
                return true;
            } else {
                if (!fNewItem.getTags().equals(fPreviousItem.getTags())) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }
    
    /**
     * Checks for changes in the share targets
     * @return true if changes in the shared targets have been made
     */
    private boolean sharingModified() {
        List<UUID> previouslyShared = getSharingTargetUUIDs(fPreviousItem);
        List<UUID> newlyShared = getSharingTargetUUIDs(fNewItem);
        // Compares as sets in both directions, so order and duplicates are ignored: previous [A,B]
        // against new [B,A] gives false, and new [A] gives true because B is missing. A null
        // previous item yields an empty list, so a new query counts as modified only if it has
        // targets.
        return !previouslyShared.containsAll(newlyShared) || !newlyShared.containsAll(previouslyShared);
    }
    /**
     * Checks if the expression has been modified with respect to the prior state.
     * @return true if the expression has been modified
     */
    private boolean conditionsModified() {
        if (fPreviousItem == null) {
            return true;
        } else {
            if (!QueryDescriptorUtil.equalConditions(fNewItem, fPreviousItem)) {
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Verifies if the user is creating a private query. Private queries have no associated process areas
     * @return true if the query is private
     */
    private boolean isPrivateQuery() {
        List<IProcessAreaHandle> associatedProcessAreas = getAssociatedProcessAreas();
        if (fPreviousItem == null) {
            // For a new query, privacy depends only on having no process-area targets.
            return associatedProcessAreas.isEmpty();
        }
        // For an existing query the current user must also be its creator; another user's save of
        // such a query is checked against the per-change actions instead.
        if (fPreviousItem.getCreator().sameItemId(getAuthenticatedUser()) && associatedProcessAreas.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }
    
    private List<UUID> getSharingTargetUUIDs(QueryDescriptor descriptor) {
        ArrayList<UUID> uuids = new ArrayList<UUID>();
        // A null descriptor gives an empty list rather than null.
        if (descriptor != null) {
            List<IAssociation> associations = descriptor.getAssociations().getContents();
            for (IAssociation association : associations) {
                uuids.add(association.getTarget().getItemId());
            }
            return uuids;
        } else {
            return uuids;
        }
    }
    
    private List<IProcessAreaHandle> getAssociatedProcessAreas() {
        // The set drops duplicate handles, so an area shared by both copies is listed once; adding
        // the previous copy's areas means that removing a share is also checked against the area
        // it was removed from.
        ItemHandleAwareHashSet<IProcessAreaHandle> set = new ItemHandleAwareHashSet<IProcessAreaHandle>();
        
        for (IAssociation association : fNewItem.getAssociations().getContents()) {
            if (association.getTarget() instanceof IProcessAreaHandle) {
                set.add((IProcessAreaHandle) association.getTarget());
            }
        }
        if (fPreviousItem != null) {
            for (IAssociation association : fPreviousItem.getAssociations().getContents()) {
                if (association.getTarget() instanceof IProcessAreaHandle) {
                    set.add((IProcessAreaHandle) association.getTarget());
                }
            }
        }
        IProcessAreaHandle[] handles = set.toArray(new IProcessAreaHandle[set.size()]);
        return Arrays.asList(handles);
    }
}
