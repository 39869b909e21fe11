/*
 * Adapts the shared split operation to the server by plugging server-side creation and saving into
 * it, and passes run, copy problems and name through to it. run hands the single work item to the
 * inner operation with a NullProgressMonitor and returns that same item. Both inner overrides cast
 * the IWorkItemCommon they receive to IWorkItemServer, so it must be one. Saving takes two passes:
 * first the original and new items together, then the new item again with the resolve action.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.CopyToProjectOperation;
import com.ibm.team.workitem.common.internal.SplitWorkItemOperation;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.IWorkItemWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Server bridge for SplitWorkItemOperation
 *
 */

public class ServerSplitWorkItemOperation {

	private final SplitWorkItemOperation fOperation;
	/**
	 * Holds the item given to run, which run returns after the split.
	 */
	private IWorkItem fOriginal;
	
	private class InternalServerSplitWorkItemOperation extends SplitWorkItemOperation {

		/**
		 * Looks up the type by its id in the given project area and creates a new server-side work
		 * item of that type.
		 */
		@Override
		protected IWorkItem createWorkItem(
				IProjectAreaHandle projectArea,
				IWorkItemCommon workItemCommon, String typeId)
				throws TeamRepositoryException {
			IWorkItemServer workItemServer = (IWorkItemServer) workItemCommon;
			IWorkItemType workItemType = workItemServer.findWorkItemType(projectArea, typeId, null);
			return workItemServer.createWorkItem2(workItemType);
		}

		@Override
		protected void save(IWorkItem workItemOriginal,
				IWorkItemReferences referencesOriginal, IWorkItem workItemNew,
				IWorkItemReferences referencesNew,
				IWorkItemCommon workItemCommon,
				Identifier<IWorkflowAction> resolveAction,
				IProgressMonitor monitor) throws TeamRepositoryException {
			WorkItemWrapper wrapperOriginal = new WorkItemWrapper(workItemOriginal, referencesOriginal, null);
			WorkItemWrapper wrapperNew = new WorkItemWrapper(workItemNew, referencesNew, null);
			// Both items go into one saveWorkItems call, and neither wrapper carries a workflow
			// action.
			List<IWorkItemWrapper> workItemWrappers = new ArrayList<IWorkItemWrapper>();
			workItemWrappers.add(wrapperOriginal);
			workItemWrappers.add(wrapperNew);
			IWorkItemServer workItemServer = (IWorkItemServer) workItemCommon;
			workItemServer.saveWorkItems(workItemWrappers);
			
			// The new item is re-read by id after the first save, and a working copy is taken from
			// that stored state, so the resolve action is saved on the persisted item.
			IWorkItem workItemNewAgain = workItemServer.findWorkItemById(workItemNew.getId(), IWorkItem.DEFAULT_PROFILE, monitor);
			workItemNewAgain = (IWorkItem) workItemNewAgain.getWorkingCopy();
			WorkItemWrapper wrapperNewAgain = new WorkItemWrapper(workItemNewAgain, null, resolveAction.getStringIdentifier());
			// The list is reused, and clearing it limits the second save to the new item.
			workItemWrappers.clear();
			workItemWrappers.add(wrapperNewAgain);
			workItemServer.saveWorkItems(workItemWrappers);
		}
		
	}
	
	public ServerSplitWorkItemOperation() {
		fOperation= new InternalServerSplitWorkItemOperation();
	}

	public IWorkItem run(IWorkItem workItem, IContributorHandle owner, IWorkItemServer workItemServer) throws TeamRepositoryException {
		fOriginal= workItem;
		fOperation.run(Collections.singletonList(workItem), owner, workItemServer, new NullProgressMonitor());
		return fOriginal;
	}
	
	public List<CopyToProjectOperation.CopyProblem> getCopyProblems() {
		return fOperation.getCopyProblems();
	}
	
	public String getName() {
		return fOperation.getName();
	}

}
