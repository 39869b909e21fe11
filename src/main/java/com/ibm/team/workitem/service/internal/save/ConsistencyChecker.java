/*
 * Checks each work item in a save operation and reports problems as a list with one status per
 * save parameter, in the same order. For a work item it first normalizes the tags on the new
 * state. It then throws if a newly created attachment link does not point at an attachment, and
 * finally runs checkIntegrity, which returns the first rule that fails as an error status. Items
 * that are not work items get an OK status. The status variable is shared across the loop, so
 * errors from earlier work items carry into the entries of later ones.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.foundation.common.internal.util.ITeamFoundationExceptionDescriptor;
import com.ibm.team.foundation.common.internal.util.TeamFoundationException;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.ProcessConfigurationManager;
import com.ibm.team.workitem.common.internal.WorkItemExceptionDescriptionFactory;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.TagsAttributeType;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class ConsistencyChecker extends WorkItemSaveParticipant {

	@Override
	public List<IStatus> handleNotifySave(ISaveOperationParameter saveOperationParameter) throws TeamRepositoryException {
		// Declared outside the loop: after work item A fails and B passes, the results are
		// [errorA, errorA]; a second failure is merged with the first into a MultiStatus.
		IStatus result= Status.OK_STATUS;
		List<IStatus> results= new ArrayList<IStatus>();
		for (ISaveParameter saveParameter : saveOperationParameter.getSaveParameters()) {
			if (saveParameter.getNewState() instanceof IWorkItem) {
				// Runs before the checks, so tags are normalized on the new state even when a
				// later check rejects the save.
				formatTags(saveParameter);
				// Throws instead of returning a status, which aborts the whole call for every save
				// parameter.
				checkAttachments(saveParameter);
				
				IStatus newResult= checkIntegrity(saveParameter);
				if (!newResult.isOK()) {
					if (result.isOK())
						result= newResult;
					else {
						result= new MultiStatus("com.ibm.team.workitem.service", 0, new IStatus[] {result, newResult}, Messages.getClientString("ConsistencyChecker.INCONSISTENCY"), null); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}			
				results.add(result);
			} else {
				results.add(Status.OK_STATUS);
			}
		}

		return results;
	}
	
	/**
	 * Checks run in a fixed order and the first failure is returned: time fields, then time
	 * remaining, then corrected estimate, category, iteration, custom attributes, and finally
	 * approvals.
	 */
	private IStatus checkIntegrity(ISaveParameter saveParameter) throws TeamRepositoryException {
		IAuditableCommon auditableCommon= saveParameter.getSaveOperationParameter().getAuditableCommon();
		IWorkItem workItem= (IWorkItem)saveParameter.getNewState();
		IProjectAreaHandle projectAreaHandle= workItem.getProjectArea();
		
		// Only values below -1 are rejected; -1 and anything above it pass.
		if (workItem.getDuration() < -1L) { 
			ITeamFoundationExceptionDescriptor ed= WorkItemExceptionDescriptionFactory.createEstimateDescriptor();
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", ed.getSummary(), new TeamFoundationException(ed)); //$NON-NLS-1$
		}
		
		// Time spent of -3 or lower fails here with the time-remaining descriptor; exactly -2
		// passes this check and fails the next one with the time-spent descriptor.
		if (((WorkItem) workItem).getTimeSpent() < -2L) { 
			ITeamFoundationExceptionDescriptor ed= WorkItemExceptionDescriptionFactory.createTimeRemainingDescriptor();
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", ed.getSummary(), new TeamFoundationException(ed)); //$NON-NLS-1$
		}

		if (((WorkItem) workItem).getTimeSpent() < -1L) { 
			ITeamFoundationExceptionDescriptor ed= WorkItemExceptionDescriptionFactory.createTimeSpentDescriptor();
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", ed.getSummary(), new TeamFoundationException(ed)); //$NON-NLS-1$
		}
		
		WorkItem newWorkItem = (WorkItem) workItem;
		WorkItem oldWorkItem = (WorkItem) saveParameter.getOldState();
		// A new work item has no old state, so the time-remaining rule applies only when an
		// existing item's duration, corrected estimate or time spent changes.
		if (newWorkItem != null && oldWorkItem != null){
			//Check that we have required time properties - only for modifications to time properties.
			if (newWorkItem.getDuration() != oldWorkItem.getDuration() || 
					newWorkItem.getCorrectedEstimate() != oldWorkItem.getCorrectedEstimate() || 
					newWorkItem.getTimeSpent() != oldWorkItem.getTimeSpent()){
				IWorkItemCommon workItemCommon = (IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class);
				ProcessConfigurationManager configManager = (ProcessConfigurationManager) workItemCommon.getWorkItemConfiguration();
				// Enforced only when the project area's configuration uses time remaining; then
				// TimeRemainingSupport must accept the new state.
				if (configManager.usesTimeRemaining(projectAreaHandle, null)) {
					if(!TimeRemainingSupport.hasValidTimeRemaining(workItem)) {
						ITeamFoundationExceptionDescriptor ed = WorkItemExceptionDescriptionFactory.createTimeRemainingDescriptor();
						return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", ed.getSummary(), new TeamFoundationException(ed)); //$NON-NLS-1$
					}
				}
			}
			
		}
		
		if (((WorkItem) workItem).getCorrectedEstimate() < -1L) { 
			ITeamFoundationExceptionDescriptor ed= WorkItemExceptionDescriptionFactory.createCorrectedEstimateDescriptor();
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", ed.getSummary(), new TeamFoundationException(ed)); //$NON-NLS-1$
		}
		
		// Check: All referenced categories are categories of the project area
		ICategoryHandle categoryHandle= workItem.getCategory();
		// A category is required; a null category returns the CATEGORY_IS_NULL error from the else
		// branch, and all checks nested below run only when a category is present.
		if (categoryHandle != null) {
			ICategory category= (ICategory)auditableCommon.resolveAuditable(workItem.getCategory(), ICategory.SMALL_PROFILE, null);
			if (!projectAreaHandle.sameItemId(category.getProjectArea())) {
				return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", Messages.getClientString("ConsistencyChecker.CATEGORY_FROM_OTHER_PROJECT_AREA")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// Check: All referenced iterations are iterations of the project area
			IIterationHandle iterationHandle= workItem.getTarget();
			// The target iteration is optional; when set, the project area of its development line
			// must equal the work item's project area.
			if (iterationHandle != null) {
				IIteration iteration= (IIteration)auditableCommon.resolveAuditable(iterationHandle, ItemProfile.ITERATION_DEFAULT, null);
				IDevelopmentLine developmentLine= (IDevelopmentLine)auditableCommon.resolveAuditable(iteration.getDevelopmentLine(), ItemProfile.DEVELOPMENT_LINE_DEFAULT, null);
				if (!projectAreaHandle.sameItemId(developmentLine.getProjectArea())) {
					return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", Messages.getClientString("ConsistencyChecker.ITERATION_FROM_OTHER_PROJECT_AREA")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			
			// Check: All referenced custom attributes are attributes of the project area
			List<IAttribute> customAttributeHandles= auditableCommon.resolveAuditablesPermissionAware(workItem.getCustomAttributes(), IAttribute.SMALL_PROFILE, null);
			for (IAttribute customAttribute : customAttributeHandles) {
				if (!projectAreaHandle.sameItemId(customAttribute.getProjectArea())) {
					return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", Messages.getClientString("ConsistencyChecker.CUSTOM_ATTRIBUTE_FROM_OTHER_PROJECT_AREA")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				// Check: duration attribute must not be set to Duration.INVALID
				if ("duration".equals(customAttribute.getAttributeType())) { //$NON-NLS-1$
					Long duration= (Long)workItem.getValue(customAttribute);
					if (duration.longValue() == Duration.INVALID.longValue()) {
						ITeamFoundationExceptionDescriptor ed= WorkItemExceptionDescriptionFactory.createTimeDurationDescriptor(customAttribute);
						return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", ed.getSummary(), new TeamFoundationException(ed)); //$NON-NLS-1$
					}
				}
			}
			
			// Check: The approval list is up to date
			List<ApprovalDescriptor> approvalDescriptors= ((WorkItem)workItem).getInternalApprovalDescriptors();
			// Every approval must refer to a descriptor id found on this work item; an approval
			// pointing at a missing descriptor fails the save.
			Set<Integer> approvalDescriptorIds= new HashSet<Integer>();
			for (ApprovalDescriptor descriptor : approvalDescriptors) {
				approvalDescriptorIds.add(descriptor.getId());
			}
			
			List<Approval> approvals= ((WorkItem)workItem).getInternalApprovals();
			for (Approval approval : approvals) {
				if (!approvalDescriptorIds.contains(approval.getDescriptorId())) {
					return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", Messages.getClientString("ConsistencyChecker.APPROVAL_MISMATCH")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} else {
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", Messages.getClientString("ConsistencyChecker.CATEGORY_IS_NULL")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return Status.OK_STATUS;
		
	}
	
	
	private void checkAttachments(ISaveParameter saveParameter) throws TeamRepositoryException {
		// Only newly created attachment references are checked; any one that is not an item
		// reference, or whose target is not an attachment handle, fails the save.
		List<IReference> createdRefs= saveParameter.getNewReferences().getCreatedReferences(WorkItemEndPoints.ATTACHMENT);
		for (IReference ref : createdRefs) {
			if (!ref.isItemReference() || !(((IItemReference) ref).getReferencedItem() instanceof IAttachmentHandle)) {
				throw new TeamRepositoryException(Messages.getClientString("ConsistencyChecker.ATTACHMENT_LINK_DOES_NOT_REFERENCE_ATTACHMENT")); //$NON-NLS-1$
			}
		}
	}

	private void formatTags(ISaveParameter saveParameter) {
		IWorkItem workItem = (IWorkItem) saveParameter.getNewState();
		// The new state's tags are replaced with the normalized form from TagsAttributeType.
		workItem.setTags(TagsAttributeType.normalizeTags((workItem.getTags())));
	}

}
