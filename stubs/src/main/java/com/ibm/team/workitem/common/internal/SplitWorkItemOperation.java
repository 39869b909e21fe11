// Stand-in for the host platform's SplitWorkItemOperation: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItem;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class SplitWorkItemOperation {

	public void run(List<IWorkItem> arg0, IContributorHandle arg1, IWorkItemCommon arg2, IProgressMonitor arg3) {
		}

	public List<CopyToProjectOperation.CopyProblem> getCopyProblems() {
		return new java.util.ArrayList<CopyToProjectOperation.CopyProblem>();
	}

	protected abstract IWorkItem createWorkItem(com.ibm.team.process.common.IProjectAreaHandle projectArea, IWorkItemCommon workItemCommon, String typeId) throws com.ibm.team.repository.common.TeamRepositoryException;

	public String getName() {
		return null;
	}

	protected abstract void save(IWorkItem workItemOriginal, com.ibm.team.workitem.common.model.IWorkItemReferences referencesOriginal, IWorkItem workItemNew, com.ibm.team.workitem.common.model.IWorkItemReferences referencesNew, IWorkItemCommon workItemCommon, com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.workflow.IWorkflowAction> resolveAction, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;
}
