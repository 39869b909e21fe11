// Stand-in for the host platform's CopyToProjectOperation: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItem;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CopyToProjectOperation {

	public void run(List<IWorkItem> arg0, IWorkItemCommon arg1, IProgressMonitor arg2) {
		}

	/** The features that a move leaves as they are on the moved work item. */
	protected static final java.util.Set<org.eclipse.emf.ecore.EStructuralFeature> EXCLUDE_ON_MOVE = new java.util.HashSet<org.eclipse.emf.ecore.EStructuralFeature>();

	private final String fName;
	private final boolean fMove;
	private final boolean fCopyAttachments;
	private final List<CopyProblem> fCopyProblems = new java.util.ArrayList<CopyProblem>();

	public CopyToProjectOperation(String name, com.ibm.team.process.common.IProjectAreaHandle targetArea, boolean moveAttachments, boolean move, boolean commitMove, boolean internalMoveAttachments, boolean copyAttachments) {
		fName = name;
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
