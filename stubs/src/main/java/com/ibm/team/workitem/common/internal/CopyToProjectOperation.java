// Stand-in for the host platform's CopyToProjectOperation: the copy engine that copies or moves work items into another project area through the hooks a client or server subclass gives.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItem;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CopyToProjectOperation {

	/**
	 * Copies (or, on a move, prepares to move) each work item into the target project area: a new
	 * work item of the same type is made there (createNewWorkItem), the attributes that the work item
	 * has and the target area knows are copied to it, the category becomes the target area's category
	 * of the same name (else its first), the attachment references go with it, then handleAttachments and commit run. No
	 * work item is saved here; the caller saves. A type the target area lacks is a copy problem.
	 */
	public void run(List<IWorkItem> arg0, IWorkItemCommon arg1, IProgressMonitor arg2) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (IWorkItem source : arg0) {
			com.ibm.team.workitem.common.model.IWorkItemType type = arg1.findWorkItemType(fTargetArea, source.getWorkItemType(), arg2);
			if (type == null) {
				addCopyProblem(new CopyProblem("The work item type " + source.getWorkItemType() + " is not defined in the target project area")); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			IWorkItem target = createNewWorkItem(type, arg1, arg2);
			java.util.Set<String> known = new java.util.HashSet<String>();
			for (com.ibm.team.workitem.common.model.IAttribute attribute : arg1.findAttributes(source.getProjectArea(), arg2))
				if (source.hasAttribute(attribute))
					known.add(attribute.getIdentifier());
			for (com.ibm.team.workitem.common.model.IAttribute attribute : arg1.findAttributes(fTargetArea, arg2))
				if (known.contains(attribute.getIdentifier()) && !NOT_COPIED.contains(attribute.getIdentifier()) && source.getValue(attribute) != null)
					target.setValue(attribute, source.getValue(attribute));
			target.setCategory(targetCategory(source, arg1, arg2));
			com.ibm.team.workitem.common.model.IWorkItemReferences sourceReferences = getWorkItemReferences(source, arg1, arg2);
			com.ibm.team.workitem.common.model.IWorkItemReferences targetReferences = getWorkItemReferences(target, arg1, arg2);
			for (com.ibm.team.links.common.IReference reference : sourceReferences.getReferences(com.ibm.team.workitem.common.model.WorkItemEndPoints.ATTACHMENT))
				targetReferences.add(com.ibm.team.workitem.common.model.WorkItemEndPoints.ATTACHMENT, reference);
			handleAttachments(source, target, arg1, arg2);
			commit(source, target, arg1, arg2);
		}
	}

	/** The attributes that belong to the work item's place (its area and read access context, id, type, state), not to its content. */
	private static final java.util.Set<String> NOT_COPIED = new java.util.HashSet<String>(java.util.Arrays.asList("id", "type", "projectArea", "contextId", "category", "target", "state", "resolution", "creator", "creationDate", "modified", "modifiedBy", "comments")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$

	private com.ibm.team.workitem.common.model.ICategoryHandle targetCategory(IWorkItem source, IWorkItemCommon common, IProgressMonitor monitor) {
		String name = null;
		for (com.ibm.team.workitem.common.model.ICategory category : common.findCategories(source.getProjectArea(), null, monitor))
			if (source.getCategory() != null && category.sameItemId(source.getCategory()))
				name = category.getName();
		List<com.ibm.team.workitem.common.model.ICategory> categories = common.findCategories(fTargetArea, null, monitor);
		for (com.ibm.team.workitem.common.model.ICategory category : categories)
			if (category.getName() != null && category.getName().equals(name))
				return category;
		return categories.isEmpty() ? null : categories.get(0);
	}

	protected abstract IWorkItem createNewWorkItem(com.ibm.team.workitem.common.model.IWorkItemType type, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	protected abstract com.ibm.team.workitem.common.model.IWorkItemReferences getWorkItemReferences(IWorkItem workItem, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	public abstract void handleAttachments(IWorkItem sourceWorkItem, IWorkItem targetWorkItem, IWorkItemCommon workItemCommon, IProgressMonitor progressMonitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	protected abstract void commit(IWorkItem sourceWorkItem, IWorkItem targetWorkItem, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The features that a move leaves as they are on the moved work item. */
	protected static final java.util.Set<org.eclipse.emf.ecore.EStructuralFeature> EXCLUDE_ON_MOVE = new java.util.HashSet<org.eclipse.emf.ecore.EStructuralFeature>();

	static {
		// the moved work item keeps its identity, its history and its discussion
		for (String name : new String[] { "itemId", "stateId", "id", "creator", "creationDate", "modified", "modifiedBy", "comments", "approvalDescriptors", "approvals", "state2", "resolution2", "stateTransitions", "subscribers", "resolver", "resolutionDate", "timeSpent" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$ //$NON-NLS-16$ //$NON-NLS-17$
			org.eclipse.emf.ecore.EAttribute feature = org.eclipse.emf.ecore.EcoreFactory.eINSTANCE.createEAttribute();
			feature.setName(name);
			EXCLUDE_ON_MOVE.add(feature);
		}
	}

	private final String fName;
	private final com.ibm.team.process.common.IProjectAreaHandle fTargetArea;
	private final boolean fMove;
	private final boolean fCopyAttachments;
	private final List<CopyProblem> fCopyProblems = new java.util.ArrayList<CopyProblem>();

	public CopyToProjectOperation(String name, com.ibm.team.process.common.IProjectAreaHandle targetArea, boolean moveAttachments, boolean move, boolean commitMove, boolean internalMoveAttachments, boolean copyAttachments) {
		fName = name;
		fTargetArea = targetArea;
		fMove = move;
		fCopyAttachments = copyAttachments;
	}

	public boolean isMove() {
		return fMove;
	}

	protected boolean hasToCopyAttachments() {
		return fCopyAttachments;
	}

	protected void addCopyProblem(CopyProblem problem) {
		fCopyProblems.add(problem);
	}

	public List<CopyProblem> getCopyProblems() {
		return fCopyProblems;
	}

	/** A problem met while copying a work item: which item and what went wrong. */
	public static class CopyProblem {
		private final String fSummary;

		public CopyProblem(String summary) {
			fSummary = summary;
		}

		public String getSummary() {
			return fSummary;
		}
	}

	public String getName() {
		return fName;
	}
}
