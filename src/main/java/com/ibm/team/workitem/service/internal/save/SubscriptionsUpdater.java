/*
 * When a save adds a duplicate-of link, copies the duplicate's subscribers, creator and owner onto
 * the work item it duplicates. It also moves that item's severity to the duplicate's when the
 * duplicate's severity comes later in the severity enumeration. If the target is part of the same
 * save operation, its new state is edited in place and stored by that operation. Otherwise it is
 * resolved, edited through a working copy and saved separately, but only when something changed.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ISeverity;
import com.ibm.team.workitem.common.model.ISubscriptions;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class SubscriptionsUpdater extends WorkItemSaveParticipant {

	@Override
	public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
		
		IWorkItem newWorkItem = (IWorkItem)saveParameter.getNewState();

		IWorkItemReferences newReferences = saveParameter.getNewReferences();
		// Only links created by this save count, so existing duplicate-of links never propagate
		// again.
		List<IReference> additions= newReferences.getCreatedReferences(WorkItemEndPoints.DUPLICATE_OF_WORK_ITEM);
		if (additions.isEmpty()) {
			return Status.OK_STATUS;
		}
		
		// Only the first newly created duplicate-of link is processed; any further ones are
		// ignored.
		IItemHandle handle= ((IItemReference)additions.get(0)).getReferencedItem();
		if (!(handle instanceof IWorkItemHandle))
			return Status.OK_STATUS;
		
		boolean changedDuplicated= false;
		// Looking the target up in the current operation lets edits join that save instead of
		// triggering a second save.
		ISaveParameter saveParam= saveParameter.getSaveOperationParameter().findSaveParameter((IWorkItemHandle)handle);
		IWorkItem duplicateOf= (IWorkItem) (saveParam != null ?	saveParam.getNewState() : null);
		boolean isWorkingCopy= duplicateOf != null;
				
		// A target outside the operation is resolved at the full profile, and all edits go to a
		// working copy of it.
		if (!isWorkingCopy) {
			duplicateOf= (IWorkItem) auditableServer.resolveAuditable((IWorkItemHandle)handle, IWorkItem.FULL_PROFILE, null);
			duplicateOf= (IWorkItem)duplicateOf.getWorkingCopy();
		}
		
		IContributorHandle[] subscriptionHandles= newWorkItem.getSubscriptions().getContents();
		for (int i= 0; i < subscriptionHandles.length; i++) {
			// addSubscription is evaluated before the OR, so it runs for every handle even after
			// changedDuplicated is already true.
			changedDuplicated= addSubscription(auditableServer, duplicateOf, subscriptionHandles[i]) || changedDuplicated;				
		}
		
		IContributorHandle creator = newWorkItem.getCreator();
		if(creator != null){
			// Contributors with the null-contributor item id are skipped, so that placeholder is
			// never subscribed.
			if(!creator.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID)){
				changedDuplicated = addSubscription(auditableServer, duplicateOf, creator) || changedDuplicated;
			}
		}
		IContributorHandle owner = newWorkItem.getOwner();
		if(owner != null){
			if(!owner.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID)){
				changedDuplicated = addSubscription(auditableServer, duplicateOf, owner) || changedDuplicated;
			}
		}
		
		if (updateSeverity(auditableServer, duplicateOf, newWorkItem)) {
			duplicateOf.setSeverity(newWorkItem.getSeverity());
			changedDuplicated= true;
		}
		
		// Returns the status of the separate save. A working copy from the current operation is
		// left for that operation to save.
		if (!isWorkingCopy && changedDuplicated) {
			IWorkItemServer workItemServer= (IWorkItemServer)auditableServer.getServerLibrary(IWorkItemServer.class);
			return workItemServer.saveWorkItem2(duplicateOf, null, null);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Decides whether the duplicated item should take the duplicate's severity. It returns false
	 * when the duplicate has no severity or one missing from the enumeration, and true when the
	 * target has none or one missing from it. Otherwise it compares positions: with literals a, b,
	 * c, d and the duplicate at c (index 2) and the target at b (index 1), 2 > 1 gives true. An
	 * equal or earlier position keeps the target's severity.
	 */
	private boolean updateSeverity(IAuditableServer auditableServer, IWorkItem duplicateOf, IWorkItem duplicate) throws TeamRepositoryException {
		Identifier<ISeverity> duplicateSeverity= duplicate.getSeverity();
		if (duplicateSeverity == null) {
			return false;	// nothing to change
		} 
		
		Identifier<ISeverity> severity= duplicateOf.getSeverity();
		if (severity == null) {
			return true;	// use severity of duplicate
		}
		
		IWorkItemServer workItemServer= (IWorkItemServer)auditableServer.getPeer(IWorkItemServer.class);

		IAttribute attribute= workItemServer.findAttribute(duplicateOf.getProjectArea(), IWorkItem.SEVERITY_PROPERTY, null);
		IEnumeration<ISeverity> enumeration= workItemServer.resolveEnumeration(attribute, null);
		int duplicateIndex= indexOf(enumeration, duplicateSeverity);
		if (duplicateIndex == -1) {
			return false; // duplicate severity is not in enumeration => keep current value
		}
		
		int index= indexOf(enumeration, severity);
		if (index == -1) {
			return true; // work item severity is not in enumeration => use severity of duplicate
		}
		
		if (duplicateIndex > index) {
			return true;	// duplicate's severity comes later in the enumeration
		}
		return false;
	}

	/**
	 * Returns -1 when the identifier matches no literal. Otherwise returns the literal's position
	 * in the list returned by getEnumerationLiterals(false).
	 */
	private int indexOf(IEnumeration<ISeverity> enumeration, Identifier<ISeverity> identifier) {
		ISeverity severity = enumeration.findEnumerationLiteral(identifier);
		if (severity == null) {
			return -1; //not found
		}
		return enumeration.getEnumerationLiterals(false).indexOf(severity);
	}

	/**
	 * Returns true whenever the contributor was not yet subscribed, including when the contributor
	 * is archived and therefore not added. That return value can still mark the target as changed
	 * and cause it to be saved.
	 */
	private boolean addSubscription(IAuditableServer auditableServer, IWorkItem workItem, IContributorHandle contributorHandle) throws TeamRepositoryException {
		ISubscriptions subscriptions= workItem.getSubscriptions();
		if (contains(subscriptions.getContents(), contributorHandle)) {
			return false;
		}
		IContributor newSubscription = (IContributor)auditableServer.resolveAuditable(contributorHandle, ItemProfile.CONTRIBUTOR_DEFAULT, null);
		if (!newSubscription.isArchived()) {
			workItem.getSubscriptions().add(newSubscription);
		}
		return true;
	}

	/**
	 * Matches on item id via sameItemId, so two different handle objects for the same contributor
	 * count as a match.
	 */
	private boolean contains(IItemHandle[] handles, IItemHandle handle) {
		for (int i= 0; i < handles.length; i++) {
			if (handles[i].sameItemId(handle)) {
				return true;
			}
		}
		return false;
	}
	
}
