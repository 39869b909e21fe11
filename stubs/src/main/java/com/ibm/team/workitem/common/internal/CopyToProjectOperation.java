// Stand-in for the host platform's CopyToProjectOperation: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItem;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CopyToProjectOperation {

	public void run(List<IWorkItem> arg0, IWorkItemCommon arg1, IProgressMonitor arg2) {
		}

	public boolean isMove() {
		return false;
	}

	public List<CopyProblem> getCopyProblems() {
		return new java.util.ArrayList<CopyProblem>();
	}

	/** A problem met while copying a work item: which item and what went wrong. */
	public static class CopyProblem {
	}

	public String getName() {
		return null;
	}
}
