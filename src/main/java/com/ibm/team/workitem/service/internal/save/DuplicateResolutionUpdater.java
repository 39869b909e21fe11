package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.foundation.common.internal.util.ITeamFoundationExceptionDescriptor;
import com.ibm.team.foundation.common.internal.util.TeamFoundationException;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.WorkItemExceptionDescriptionFactory;
import com.ibm.team.workitem.common.internal.workflow.InternalWorkflowKeys;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Ensures that the most current duplicate resolution (i.e. if the resolution is set to
 * duplicate, it must have at least one duplicateOf link) is either set directly on the
 * save or in the workflow action
 */
public class DuplicateResolutionUpdater extends WorkItemSaveParticipant {

	/**
	 * Nothing is checked for a new work item, since it has no old state to compare resolutions
	 * with.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
		IWorkItem oldWorkItem = (IWorkItem)saveParameter.getOldState();
		IWorkItem newWorkItem = (IWorkItem)saveParameter.getNewState();
		if(oldWorkItem != null) {
		
		
			IWorkItemServer service = (IWorkItemServer)auditableServer.getService(IWorkItemServer.class);
			
			IWorkflowInfo workflowInfo = null;
			if(service != null) {
				workflowInfo = service.findWorkflowInfo(newWorkItem, null);
			}
			// Without a service or workflow info there is no duplicate resolution to check, so the
			// save goes through unchanged.
			if(workflowInfo == null) {
				return Status.OK_STATUS;
			}
			
			// make sure resolve action is a resolve action with a "Duplicate" resolution
			Identifier<IWorkflowAction> resolveActionId = workflowInfo.getResolveActionId();
			Identifier<IResolution> duplicateResolution = getDuplicateResolution(workflowInfo);
			
			if(resolveActionId == null || duplicateResolution == null) {
				return Status.OK_STATUS;
			}
			
			// The check applies only when the workflow's resolve action offers the duplicate
			// resolution.
			if(! Arrays.asList(workflowInfo.getResolutionIds(resolveActionId)).contains(duplicateResolution)) {
				return Status.OK_STATUS;
			}
			
			//PESISTED STATE
			List<Identifier<IState>> openStates = asList(workflowInfo.getStateIds(5));
			List<String> openActions = new ArrayList<String>();
			
			// Actions whose result state is not in state group 2 count as open actions.
			Identifier[] allActionIds = workflowInfo.getAllActionIds();
			for (int i = 0; i < allActionIds.length; i++) {
				Identifier<IWorkflowAction> action = allActionIds[i];
				Identifier<IState> actionResultState = workflowInfo.getActionResultState(action);
				if(workflowInfo.getStateGroup(actionResultState) != 2) {
					openActions.add(action.getStringIdentifier());
				}
			}
			
			//CURRENT SAVING STATE 
			String action = saveParameter.getWorkflowAction();
			
			// staysOpen means the item is already in an open state and either no action is given
			// or the action is open; becomesOpen means it is not in an open state but an open
			// action is requested.
			boolean staysOpen = openStates.contains(newWorkItem.getState2()) && (action == null || openActions.contains(action));
			boolean becomesOpen = !openStates.contains(newWorkItem.getState2()) && action != null && openActions.contains(action);
			
			// if action isn't compatible with current resolution, remove it
			if(action != null) {
				// A resolution that the requested action does not allow is cleared before the
				// duplicate rules below run.
				Identifier[] resolutions = workflowInfo.getResolutionIds(Identifier.create(IWorkflowAction.class, action));
				if(newWorkItem.getResolution2() != null && !Arrays.asList(resolutions).contains(newWorkItem.getResolution2())) {
					newWorkItem.setResolution2(null);
				}
			}
			
			IEndPointDescriptor duplicateOfType = WorkItemEndPoints.DUPLICATE_OF_WORK_ITEM;
			boolean hasDuplicateOf = saveParameter.getNewReferences().hasReferences(duplicateOfType);
			
			// The branches are exclusive, and they are checked in this order: setting duplicate,
			// leaving duplicate, links without duplicate, then duplicate without links.
			if(!duplicateResolution.equals(oldWorkItem.getResolution2()) && duplicateResolution.equals(newWorkItem.getResolution2())) { // user is trying to resolve to duplicate
				if(!hasDuplicateOf) { // item doesn't have duplicate reference and you're trying to resolve, fail and let user know references should be set
					ITeamFoundationExceptionDescriptor descriptor = WorkItemExceptionDescriptionFactory.createSpecifyDuplicateDescriptor();
					// Resolving to duplicate needs at least one duplicate-of link in the new
					// references; otherwise the save fails with code 70000.
					return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", 70000, descriptor.getSummary(), new TeamFoundationException(descriptor));
				}
			}
			else if(duplicateResolution.equals(oldWorkItem.getResolution2()) && !duplicateResolution.equals(newWorkItem.getResolution2())) { // user changing away from duplicate
				// Leaving the duplicate resolution removes every duplicate-of link from the save.
				List<IReference> references = saveParameter.getNewReferences().getReferences(duplicateOfType);
				for(IReference reference : references) {
					saveParameter.getNewReferences().remove(reference);
				}
			}
			else if(hasDuplicateOf && !duplicateResolution.equals(newWorkItem.getResolution2())) { // item has references & isn't duplicate, set to duplicate (not accounting for workflow restrictions)
				// An open item gets the resolve action so the duplicate resolution can apply; if
				// it is becoming open, the action is dropped so that reopening does not clear the
				// resolution.
				if(staysOpen) {
					String RESOLVE_ACTION = workflowInfo.getResolveActionId().getStringIdentifier();
					saveParameter.setWorkflowAction(RESOLVE_ACTION);
				}
				else if(becomesOpen) {
					// COULD USE reopen action here but then resolution would get dropped by reopen action when setting state, there's no way to tell
					// if this is the intended behavior without digging into the flowgraph to determine if reopen action is the right action to use
					saveParameter.setWorkflowAction(null);
				}
				newWorkItem.setResolution2(duplicateResolution);
			}
			else if(!hasDuplicateOf && duplicateResolution.equals(newWorkItem.getResolution2())) { // item has no references & is duplicate, reopen item (not accounting for workflow restrictions)
				// A duplicate without links is reopened unless an open action is already being
				// applied, and its resolution is cleared.
				if(!becomesOpen) {
					String REOPEN_ACTION = workflowInfo.getReopenActionId().getStringIdentifier();
					saveParameter.setWorkflowAction(REOPEN_ACTION);	
				}
				
				newWorkItem.setResolution2(null);
			}
			
			// Check that the duplic_work_item endpoint (the other side of the duplicate link) hasn't been specified
			List<IReference> references = saveParameter.getNewReferences().getCreatedReferences(WorkItemEndPoints.DUPLICATE_WORK_ITEM);
			// Duplicate links may only be made or removed from the duplicate-of side; any created
			// or deleted link on the other side fails the save.
			if (references.size() > 0) {
				return new Status(Status.ERROR, "com.ibm.team.workitem.service", IStatus.ERROR, Messages.getClientString("DuplicateResolutionUpdater.WRONG_DIRECTION"), null);			
			}
			references = saveParameter.getNewReferences().getDeletedReferences(WorkItemEndPoints.DUPLICATE_WORK_ITEM);
			if (references.size() > 0) {
				return new Status(Status.ERROR, "com.ibm.team.workitem.service", IStatus.ERROR, Messages.getClientString("DuplicateResolutionUpdater.WRONG_DIRECTION"), null);			
			}
		}
		return Status.OK_STATUS;
	}
	
	private Identifier<IResolution> getDuplicateResolution(IWorkflowInfo workflowInfo) {
		String workflowId = workflowInfo.getIdentifier();
		Identifier<IResolution> duplicateResolution = workflowInfo.getDuplicateResolutionId();
		// These two workflow ids fall back to a fixed duplicate resolution when the workflow
		// defines none.
		if(duplicateResolution == null && ("bugzillaWorkflow".equals(workflowId) || "com.ibm.team.workitem.defectWorkflow".equals(workflowId))) {
			duplicateResolution = InternalWorkflowKeys.LEGACY_ECLIPSEWAY_RESOLUTION_DUPLICATE;
		}
		return duplicateResolution;
	}
	
	private <T> List<Identifier<T>> asList(Identifier<T>[] array) {
		List<Identifier<T>> list = new ArrayList<Identifier<T>>(array.length);
		for (int i = 0; i < array.length; i++) {
			list.add(array[i]);
		}
		return list;
	}
}
