package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This save pre-condition verifies following data integrity rules:
 * <pre>
 *   1. a work item cannot be in a not resolved state while its parent (as parent link) is resolved
 *   2. resolved parent cannot be saved if one of its children (as child links) is not in resolved state
 * </pre>
 * The target work item state groups (resolved/unresolved) are bound to the tested state groups
 * defined by the active workflow during the "save" operation. This is done to satisfy
 * the saving of a work item in one action where the state can be changed and the state groups
 * may change also.
 */
public class AllChildrenClosedPrecondition implements IOperationAdvisor {
    /** Identifier of the advisor, used for registration */
    public static final String ID = "com.ibm.team.workitem.advisor.allChildrenClosed";

    /**
     * Only saves whose operation data is an ISaveParameter with a work item as the new state are
     * checked; anything else passes with no findings. Each violation adds its own problem info, so
     * one save can report several children and the parent.
     */
    @Override
	public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
		Object data = operation.getOperationData();
		if (data instanceof ISaveParameter) {
			ISaveParameter saveParameter = (ISaveParameter) data;
			IAuditable auditable = saveParameter.getNewState();
			if (auditable instanceof IWorkItem) {
			    IAuditableCommon auditableCommon = saveParameter.getSaveOperationParameter().getAuditableCommon();
			    IWorkItem oldWorkItem = (IWorkItem) saveParameter.getOldState();
			    IWorkItem newWorkItem = (IWorkItem) auditable;
                
                // go through all children and check if all of them are in resolved state.
		        List<IReference> children = getChildReferences(saveParameter);

                // The child check runs only when the item is resolved after the save and either
                // was not resolved before or gains child links in this save. Re-saving an already
                // resolved item with no new children skips it. A new item has no old state, and
                // isResolved(null) is false, so a new resolved item with children is always
                // checked.
                if (!children.isEmpty() &&
                        isResolved(auditableCommon, newWorkItem) &&
                        (!isResolved(auditableCommon, oldWorkItem) || hasAddedChildren(saveParameter))) {
			            
		            // Only item references that point at work items are checked; other references
		            // are ignored. Each unresolved child produces a separate report.
		            for (IReference reference : children) {
		                if (reference.isItemReference()) {
		                    IItemHandle referencedItem = ((IItemReference) reference).getReferencedItem();
		                    if (referencedItem instanceof IWorkItemHandle) {
                                IWorkItem child = (IWorkItem) auditableCommon.resolveAuditable((IWorkItemHandle) referencedItem, IWorkItem.DEFAULT_PROFILE, null);
                                if (!isResolved(auditableCommon, child)) {
                                    reportChildrenFailure(collector, newWorkItem, child, saveParameter.getSaveOperationParameter().getUserTimeZone());
                                }
		                    }
		                }
		            }
			    }
                
                // check if according to parent's state new work item is in resolved state.
			    IWorkItem parent = getParentWorkItem(saveParameter, auditableCommon);
                // Unlike the child check, this runs on every save that has a parent link, whatever
                // the old state. So an item cannot be moved into, or kept in, an unresolved state
                // under a resolved parent.
                if (parent != null)
                {
                	if (isResolved(auditableCommon, parent)) {
                		if (!isResolved(auditableCommon, newWorkItem)) {
                			reportParentFailure(collector, newWorkItem, parent, saveParameter.getSaveOperationParameter().getUserTimeZone());
                		}
                	}
                }
			}
		}
	}

    /**
     * True only when this save creates at least one child link. Removed links do not count.
     */
    private boolean hasAddedChildren(ISaveParameter param) {
        IWorkItemReferences refs = param.getNewReferences();
        if (refs != null) {
            List<IReference> children = refs.getCreatedReferences(WorkItemEndPoints.CHILD_WORK_ITEMS);
            if (children != null) {
                if (children.size() > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Reads the parent from the links as they will be after the save, and uses only the first
     * parent reference. Returns null when there is no parent or it is not a work item.
     */
    private IWorkItem getParentWorkItem(ISaveParameter param, IAuditableCommon auditableCommon) throws TeamRepositoryException {
        // get parent link target
		List<IReference> parentRefs = null;
        IWorkItemReferences refs = param.getNewReferences();
        if ( refs.hasReferences(WorkItemEndPoints.PARENT_WORK_ITEM))
        {
        	parentRefs = refs.getReferences(WorkItemEndPoints.PARENT_WORK_ITEM);
        }
        if (parentRefs != null && !parentRefs.isEmpty()) {
            IReference parent = parentRefs.get(0);
            if (parent.isItemReference()) {
                IItemHandle refItem = ((IItemReference) parent).getReferencedItem();
                if (refItem instanceof IWorkItemHandle) {
                    return (IWorkItem) auditableCommon.resolveAuditable((IWorkItemHandle) refItem, IWorkItem.DEFAULT_PROFILE, null);
                }
            }                
        }
        return null;
    }

    /**
     * Children as they will be after the save, including links created in this same save. Never
     * returns null; with no children the list is empty.
     */
    private List<IReference> getChildReferences(ISaveParameter saveParameter) {
        List<IReference> children = null;
        IWorkItemReferences refs = saveParameter.getNewReferences();
        if ( refs.hasReferences(WorkItemEndPoints.CHILD_WORK_ITEMS))
        {
        	children = refs.getReferences(WorkItemEndPoints.CHILD_WORK_ITEMS);
        }
        return children != null ? children : Collections.<IReference>emptyList();
    }
			
    /**
     * The problem is attached to the saved item, not the child. Both ids are formatted in the
     * saving user's time zone.
     */
    private void reportChildrenFailure(IAdvisorInfoCollector collector, IWorkItem item, IWorkItem child, TimeZone userTimeZone) {
        String itemId = WorkItemTextUtilities.formatWorkItemId(item, userTimeZone);
        String childId = WorkItemTextUtilities.formatWorkItemId(child, userTimeZone);
        String summary = NLS.bind(Messages.getClientString("AllChildrenClosedPrecondition.NOT_ALL_CHILDREN_RESOLVED_SUMMARY"), childId); //$NON-NLS-1$
        String description = NLS.bind(Messages.getClientString("AllChildrenClosedPrecondition.NOT_ALL_CHILDREN_RESOLVED_DESCRIPTION"), itemId, childId); //$NON-NLS-1$

        IAdvisorInfo info = collector.createProblemInfo(summary, description, AllChildrenClosedPrecondition.ID);
        info.setProblemObject(item.getItemHandle());
        collector.addInfo(info);
    }

    /**
     * The problem is attached to the saved item, not the parent.
     */
    private void reportParentFailure(IAdvisorInfoCollector collector, IWorkItem item, IWorkItem parent, TimeZone userTimeZone) {
        String itemId = WorkItemTextUtilities.formatWorkItemId(item, userTimeZone);
        String parentId = WorkItemTextUtilities.formatWorkItemId(parent, userTimeZone);
        String summary = NLS.bind(Messages.getClientString("AllChildrenClosedPrecondition.PARENT_RESOLVED_SUMMARY"), parentId); //$NON-NLS-1$
        String description = NLS.bind(Messages.getClientString("AllChildrenClosedPrecondition.PARENT_RESOLVED_DESCRIPTION"), itemId, parentId); //$NON-NLS-1$

        IAdvisorInfo info = collector.createProblemInfo(summary, description, AllChildrenClosedPrecondition.ID);
        info.setProblemObject(item.getItemHandle());
        collector.addInfo(info);
    }

    /**
     * Checks if the given work item state2 is a member of Resolved group.
     * @param auditableCommon
     * @param workItem
     * @return true if item's state2 is Resolved
     */
    private boolean isResolved(IAuditableCommon auditableCommon, IWorkItem workItem) {
        // A null item, a missing state, or a failure to find the workflow all count as not
        // resolved. Such an item fails as a child and never counts as a resolved parent. The
        // workflow is looked up for each item, so parent and children may use different workflows.
        if (workItem != null) {
			IWorkItemCommon workItemCommon = (IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class);
            Identifier<IState> state = workItem.getState2();
            if (state != null) {
                try {
                    IWorkflowInfo workflowInfo = workItemCommon.findWorkflowInfo(workItem, null);
                    // state group 2 is the resolved (closed) state group
                    if (workflowInfo.stateGroupContains(2, state)) {
                        return true;
                    }
                } catch (TeamRepositoryException e) {
					//ignore
                }
            }
        }
        return false;
    }
}
