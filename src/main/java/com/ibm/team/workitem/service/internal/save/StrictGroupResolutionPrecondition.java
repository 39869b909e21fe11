/*
 * Enforces closure rules between a work item and its parent and children during a save. A child
 * may not be reopened, or gain a child or parent link, while its parent is closed. An item may not
 * move into a closed state while any child is open. An item may not gain child links while it
 * stays closed. run takes the save parameter, resolves the parent from the new references and the
 * children through the work item server, then compares old and new states. Each violation becomes
 * a problem info in the collector, tagged with ID and the item's handle; the work item itself is
 * never modified.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.core.runtime.IProgressMonitor;

public class StrictGroupResolutionPrecondition implements IOperationAdvisor{

	/**
	 * Advisor id attached to every problem info this class reports.
	 */
	public static final String ID = "com.ibm.team.workitem.advisor.strictGroupResolution"; //$NON-NLS-1$
	
	public void run(
			AdvisableOperation operation,
			IProcessConfigurationElement advisorConfiguration,
			IAdvisorInfoCollector collector, IProgressMonitor monitor)
			throws TeamRepositoryException {

		Object data = operation.getOperationData();
		// Operations carrying anything other than a save parameter, or a new state that is not a
		// work item, pass without any report.
		if (data instanceof ISaveParameter) {
		    ISaveParameter saveParameter = (ISaveParameter) data;
		    
		    IAuditable auditable = saveParameter.getNewState();
		    if(!(auditable instanceof IWorkItem)){
		    	return;
		    }
		    
		    IAuditableCommon auditableCommon = saveParameter.getSaveOperationParameter().getAuditableCommon();
		    
		    // oldState may be null; isSameState then returns false, so the save is treated as a
		    // state change.
		    IWorkItem oldState = (IWorkItem) saveParameter.getOldState();
		    IWorkItem newState = (IWorkItem) auditable;
		    
		    // Check if the parent of the work item is closed:
		    IWorkItem parent = getParentWorkItem(saveParameter, auditableCommon);
		    // The three branches are exclusive, so at most one parent-related problem is reported
		    // per save. For example, with the parent closed, an unchanged state and both a new
		    // child link and a new parent link, only the cannot-add-children problem is reported.
		    if (parent != null) {
		    	boolean isParenClosed = isClosed(parent,auditableCommon,monitor);
		    	if(isParenClosed) {
			    	boolean isSameState = isSameState(oldState,newState);
			    	// A state change only counts as reopening when the new state is open, so
			    	// moving from one closed state to another closed state under a closed parent
			    	// is allowed.
			    	if(!isSameState && !isClosed(newState, auditableCommon,monitor)) {
			    		reportCannotOpenChild(collector, newState, parent, saveParameter.getSaveOperationParameter().getUserTimeZone());
			    	}
			    	else if(isSameState && hasAddedChildren(saveParameter)) {
			    		reportCannotAddChildren(collector, newState, parent, saveParameter.getSaveOperationParameter().getUserTimeZone());
			    	}
			    	else if(isSameState && hasAddedParent(saveParameter)) {
			    		reportCannotAddParent(collector, newState, parent, saveParameter.getSaveOperationParameter().getUserTimeZone());
			    	}
		    	}
		    }    	
			
	    	// Check if the children of the actual work item are closed. This check is only necessary, if the new work item state is closed and the old work item state is not.
	    	// Do this check only, if the new work item has children: 
	    	List<IWorkItem> children = getChildren(newState, auditableCommon, monitor);
	    	// Children are resolved before the state checks, so every save of an item with
	    	// children pays for that lookup. The check fires only when the item moves from a
	    	// different state into a closed one. All open children are then collected so that a
	    	// single report can name every one of them.
	    	if(!children.isEmpty() && !isSameState(oldState,newState) && isClosed(newState,auditableCommon,monitor)) {    		
	    		List<IWorkItem> openChildren = new ArrayList<IWorkItem>(); 
	    		for(IWorkItem cur : children) {
	    			if(!isClosed(cur, auditableCommon, monitor))
	    				openChildren.add(cur);
	    		}
	    		if(!openChildren.isEmpty()) {
	    			reportCannotCloseParent(collector, newState, openChildren, saveParameter.getSaveOperationParameter().getUserTimeZone());
	    		}
	    	}
	    	
	    	// Check if child is added to the work item, while the work item is closed
	    	if(isSameState(newState,oldState) && isClosed(newState,auditableCommon,monitor) && hasAddedChildren(saveParameter)) {
	    		reportCannotAddChildren(collector, newState, null, saveParameter.getSaveOperationParameter().getUserTimeZone());
	    	}
		}
	}
	
	/**
	 * Closed means the item's current state id is one of the ids in state group 2 of the item's
	 * workflow. Each call looks up the workflow again, and run may call this several times for the
	 * same new state.
	 */
	private boolean isClosed(IWorkItem item, IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkItemServer workItemServer = (IWorkItemServer) auditableCommon.getPeer(IWorkItemServer.class);
    	IWorkflowInfo workflowInfo = workItemServer.findWorkflowInfo(item, monitor);
    	// state group 2 holds the closed states
    	return Arrays.asList(workflowInfo.getStateIds(2)).contains(item.getState2());
    }
    
    /**
     * Returns an empty list for a null item or when no child references exist. Only item
     * references with a non-null handle are resolved, each at the default profile, so non-item
     * links are silently dropped.
     */
    private List<IWorkItem> getChildren(IWorkItem item, IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {
    	List<IWorkItem> result = new ArrayList<IWorkItem>(); 
    	if(item != null) {
    		IWorkItemServer workItemServer = (IWorkItemServer) auditableCommon.getPeer(IWorkItemServer.class);
    		IWorkItemReferences references = workItemServer.resolveWorkItemReferences(item, monitor);
    		List<IReference> childReferences = references.getReferences(WorkItemEndPoints.CHILD_WORK_ITEMS);
    		
    		if(childReferences != null) {
    			for(IReference cur : childReferences) {
	    			if(cur.isItemReference()) {
	    				IItemHandle curHandle = ((IItemReference)cur).getReferencedItem();
	    				if(curHandle != null) {
	    					IWorkItem curItem = (IWorkItem) auditableCommon.resolveAuditable((IAuditableHandle)curHandle, IWorkItem.DEFAULT_PROFILE, monitor);
	    					result.add(curItem);
	    				}
	    			}
	    		}
    			return result;
    		}
    	}
    	return result;
    }
    
	/**
	 * True only when the save creates at least one child link. Removed or existing links, a null
	 * reference set and a null list all give false.
	 */
	private boolean hasAddedChildren(ISaveParameter param) {
		IWorkItemReferences refs = param.getNewReferences();
		if(refs != null) {
			List<IReference> children = refs.getCreatedReferences(WorkItemEndPoints.CHILD_WORK_ITEMS);
			if(children != null) {
				if(children.size()>0)
					return true;
				return false;
			}		
		}
		return false;
	}
	
	/**
	 * Same test as hasAddedChildren, applied to newly created parent links.
	 */
	private boolean hasAddedParent(ISaveParameter param) {
		IWorkItemReferences refs = param.getNewReferences();
		if(refs != null) {
			List<IReference> parent = refs.getCreatedReferences(WorkItemEndPoints.PARENT_WORK_ITEM);
			if(parent != null) {
				if(parent.size()>0)
					return true;
				return false;
			}		
		}
		return false;
	}
	
    @SuppressWarnings("deprecation")
	private IWorkItem getParentWorkItem(ISaveParameter param, IAuditableCommon auditableCommon) throws TeamRepositoryException {
    	List<IReference> parentRefs = null;
    	IWorkItemReferences refs = param.getNewReferences();
		if(refs.hasReferences(WorkItemEndPoints.PARENT_WORK_ITEM)) {
			parentRefs = refs.getReferences(WorkItemEndPoints.PARENT_WORK_ITEM);
		}
    	if(parentRefs != null && !parentRefs.isEmpty()){
    		// Only the first parent reference is used. A non-item reference, or a handle that is
    		// not a work item handle, yields null, which run treats as having no parent.
    		IReference parent = parentRefs.get(0);
    		IWorkItem parentItem;
    		if (parent.isItemReference()) {
    			IItemHandle refItem = ((IItemReference) parent).getReferencedItem();
        		if (refItem instanceof IWorkItemHandle) {
    				parentItem = (IWorkItem) auditableCommon.resolveAuditable((IWorkItemHandle) refItem, IWorkItem.DEFAULT_PROFILE, null);
    				return parentItem;
        		}
    		}    		
    	}
    	return null;
    }
    
    /**
     * False when either item is null or the first item's state is null. For example, comparing a
     * new state against a null old state returns false, so the save counts as a state change.
     */
    private boolean isSameState(IWorkItem item1, IWorkItem item2) {
    	if(item1==null || item2==null)
    		return false;
    	Identifier<IState> itemState1 = item1.getState2();
    	Identifier<IState> itemState2 = item2.getState2();
    	if(itemState1 != null && itemState1.equals(itemState2)) {
    		return true;
    	}
    	return false;
    }
    
    private void reportCannotCloseParent(IAdvisorInfoCollector collector, IWorkItem item, List<IWorkItem> children, TimeZone userTimeZone) {
    	// Returning early on an empty list keeps childIds.get(0) below from failing.
    	if(children.isEmpty()) {
    		return;
    	}
    	String itemId = WorkItemTextUtilities.formatWorkItemId(item, userTimeZone);
    	List<String> childIds = new ArrayList<String>();
    	String description;
    	for(IWorkItem child : children) {
    		childIds.add( WorkItemTextUtilities.formatWorkItemId(child, userTimeZone));
    	}
    	  
    	// For child ids 12, 15 and 19, idList starts as "12", then the separator message is bound
    	// with 15 and then 19 and appended each time. A single open child uses the singular
    	// description instead.
    	if(childIds.size() > 1) {
    		String idList = childIds.get(0);
    		int len = childIds.size();
        	for(int idx = 1; idx < len; idx++) {
        		idList+= NLS.bind(Messages.getClientString("StrictGroupResolutionPrecondition.CHILDREN_ID_SEPARATOR"), childIds.get(idx)); //$NON-NLS-1$
    		}
        	description = NLS.bind(Messages.getClientString("StrictGroupResolutionPrecondition.CANNOT_CLOSE_PARENT_DESCRIPTION_LIST"), itemId, idList); //$NON-NLS-1$
    	}
    	else {
    		description = NLS.bind(Messages.getClientString("StrictGroupResolutionPrecondition.CANNOT_CLOSE_PARENT_DESCRIPTION"), itemId, childIds.get(0)); //$NON-NLS-1$
    	}
		String summary = NLS.bind(Messages.getClientString("StrictGroupResolutionPrecondition.CANNOT_CLOSE_PARENT_SUMMARY"), itemId); //$NON-NLS-1$

		// Each problem is attached to the saved item's handle rather than to a child's or the
		// parent's handle.
		IAdvisorInfo info = collector.createProblemInfo(summary, description, ID);
		info.setProblemObject(item.getItemHandle());
		collector.addInfo(info);
    }
    
    private void reportCannotOpenChild(IAdvisorInfoCollector collector, IWorkItem item, IWorkItem parent, TimeZone userTimeZone) {
    	String itemId = WorkItemTextUtilities.formatWorkItemId(item, userTimeZone);
    	String parentId = WorkItemTextUtilities.formatWorkItemId(parent, userTimeZone);
		String summary = NLS.bind(Messages.getClientString("StrictGroupResolutionPrecondition.CANNOT_OPEN_CHILD_SUMMARY"), itemId); //$NON-NLS-1$
		String description = NLS.bind(Messages.getClientString("StrictGroupResolutionPrecondition.CANNOT_OPEN_CHILD_DESCRIPTION"), itemId, parentId); //$NON-NLS-1$
		IAdvisorInfo info = collector.createProblemInfo(summary, description, ID);
		info.setProblemObject(item.getItemHandle());
		collector.addInfo(info);
    }
    
    private void reportCannotAddChildren(IAdvisorInfoCollector collector, IWorkItem item, IWorkItem parent, TimeZone userTimeZone) {
    	String itemId = WorkItemTextUtilities.formatWorkItemId(item, userTimeZone);
		String summary = NLS.bind(Messages.getClientString("StrictGroupResolutionPrecondition.CANNOT_ADD_CHILDREN_SUMMARY"), itemId); //$NON-NLS-1$
		String description;
		// A null parent means the item itself is closed, so the description names only the item.
		// Otherwise it names both the item and its closed parent.
		if(parent == null) {
			description = NLS.bind(Messages.getClientString("StrictGroupResolutionPrecondition.CANNOT_ADD_CHILDREN_DESCRIPTION2"), itemId); //$NON-NLS-1$
		}
		else {
	    	String parentId = WorkItemTextUtilities.formatWorkItemId(parent, userTimeZone);
			description = NLS.bind(Messages.getClientString("StrictGroupResolutionPrecondition.CANNOT_ADD_CHILDREN_DESCRIPTION"), itemId, parentId); //$NON-NLS-1$
		}
		IAdvisorInfo info = collector.createProblemInfo(summary, description, ID);
		info.setProblemObject(item.getItemHandle());
		collector.addInfo(info);
    }
    
    private void reportCannotAddParent(IAdvisorInfoCollector collector, IWorkItem item, IWorkItem parent, TimeZone userTimeZone) {
    	String itemId = WorkItemTextUtilities.formatWorkItemId(item, userTimeZone);
    	String parentId = WorkItemTextUtilities.formatWorkItemId(parent, userTimeZone);
		String summary = NLS.bind(Messages.getClientString("StrictGroupResolutionPrecondition.CANNOT_SET_PARENT_SUMMARY"), itemId); //$NON-NLS-1$
		// The summary names the item, while the description names only the closed parent.
		String description = NLS.bind(Messages.getClientString("StrictGroupResolutionPrecondition.CANNOT_SET_PARENT_DESCRIPTION"), parentId); //$NON-NLS-1$
		IAdvisorInfo info = collector.createProblemInfo(summary, description, ID);
		info.setProblemObject(item.getItemHandle());
		collector.addInfo(info);    	
    }
}
