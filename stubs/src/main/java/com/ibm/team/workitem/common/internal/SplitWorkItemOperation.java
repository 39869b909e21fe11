// Stand-in for the host platform's SplitWorkItemOperation: splits the part done off a work item into a new, resolved work item through the hooks a client or server subclass gives.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItem;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class SplitWorkItemOperation {

	/** The state group of the closed states (IWorkflowInfo.getStateGroup). */
	private static final int CLOSED_STATES = 2;

	/** The attributes that are not the work item's content. */
	private static final java.util.Set<String> NOT_COPIED = new java.util.HashSet<String>(java.util.Arrays.asList("id", "type", "projectArea", "state", "resolution", "creator", "creationDate", "modified", "modifiedBy", "comments")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

	private final List<CopyToProjectOperation.CopyProblem> fCopyProblems = new java.util.ArrayList<CopyToProjectOperation.CopyProblem>();

	/**
	 * Splits the part done off each work item: a new work item of the same type and project area
	 * (createWorkItem) takes the original's content, owner and time spent and refers to the
	 * original as copied from it; the original keeps going with no time spent and, where one is
	 * given, the new owner. Both are handed to save with the workflow's resolve action (the declared
	 * one, else the first action that leads to a closed state) for the new one. A work item without
	 * time spent, or whose workflow cannot resolve, is a copy problem and stays as it is.
	 */
	public void run(List<IWorkItem> arg0, IContributorHandle arg1, IWorkItemCommon arg2, IProgressMonitor arg3) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (IWorkItem original : arg0) {
			com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl originalImpl = (com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl) original;
			long timeSpent = originalImpl.getTimeSpent();
			if (timeSpent <= 0) {
				fCopyProblems.add(new CopyToProjectOperation.CopyProblem("Work item " + original.getId() + " has no time spent to split off")); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			IWorkItem done = createWorkItem(original.getProjectArea(), arg2, original.getWorkItemType());
			com.ibm.team.workitem.common.workflow.IWorkflowInfo workflow = arg2.findWorkflowInfo(done, arg3);
			com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.workflow.IWorkflowAction> resolve = workflow == null ? null : workflow.getResolveActionId();
			if (workflow != null && resolve == null)
				for (com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.workflow.IWorkflowAction> action : workflow.getAllActionIds())
					if (resolve == null && workflow.getStateGroup(workflow.getActionResultState(action)) == CLOSED_STATES)
						resolve = action;
			if (resolve == null) {
				fCopyProblems.add(new CopyToProjectOperation.CopyProblem("The workflow of work item " + original.getId() + " has no action that resolves")); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			for (com.ibm.team.workitem.common.model.IAttribute attribute : arg2.findAttributes(original.getProjectArea(), arg3))
				if (!NOT_COPIED.contains(attribute.getIdentifier()) && original.hasAttribute(attribute) && original.getValue(attribute) != null)
					done.setValue(attribute, original.getValue(attribute));
			((com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl) done).setTimeSpent(timeSpent);
			originalImpl.setTimeSpent(0);
			if (arg1 != null)
				original.setOwner(arg1);
			com.ibm.team.workitem.common.model.IWorkItemReferences originalReferences = arg2.resolveWorkItemReferences(original, arg3);
			com.ibm.team.workitem.common.model.IWorkItemReferences doneReferences = arg2.resolveWorkItemReferences(done, arg3);
			doneReferences.add(com.ibm.team.workitem.common.model.WorkItemEndPoints.COPIED_FROM_WORK_ITEM, com.ibm.team.workitem.common.model.WorkItemLinkTypes.createWorkItemReference(original));
			save(original, originalReferences, done, doneReferences, arg2, resolve, arg3);
		}
	}

	public List<CopyToProjectOperation.CopyProblem> getCopyProblems() {
		return fCopyProblems;
	}

	protected abstract IWorkItem createWorkItem(com.ibm.team.process.common.IProjectAreaHandle projectArea, IWorkItemCommon workItemCommon, String typeId) throws com.ibm.team.repository.common.TeamRepositoryException;

	public String getName() {
		return "Split Work Item"; //$NON-NLS-1$
	}

	protected abstract void save(IWorkItem workItemOriginal, com.ibm.team.workitem.common.model.IWorkItemReferences referencesOriginal, IWorkItem workItemNew, com.ibm.team.workitem.common.model.IWorkItemReferences referencesNew, IWorkItemCommon workItemCommon, com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.workflow.IWorkflowAction> resolveAction, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;
}
