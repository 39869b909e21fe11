/*
 * Recomputes the read-permission context of work items whose category changed its permission set,
 * once the current outermost transaction has committed. queue schedules the categories as task
 * data and raises a static counter. transactionSucceeded then handles each category in its own
 * transaction: it queries the category's work items, recomputes each context, and saves and
 * reindexes only those whose context id changed. The counter drops by one for each category
 * processed, or by the whole data length on failure, so getTaskCount shows how many queued
 * categories remain.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.lucene.IWorkItemIndexingService;
import com.ibm.team.workitem.service.internal.save.TeamAreaReadPermissionContextUpdater;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.osgi.util.NLS;

/**
 * Update the read permissions for work items belonging to a category whose
 * permission set has changed.
 * <p>
 * The task runs in its own transaction after the current outermost transaction
 * has succeeded. The read permissions for all the work items belonging to the
 * changed category are recomputed. The indexes for the updated work items are
 * also updated.
 */
public class UpdateReadPermissionsTask extends AbstractPostOutermostTransactionTask {

	private static final String COMPONENT_ID = "com.ibm.team.workitem"; //$NON-NLS-1$
	public static final String TASK_ID = "com.ibm.team.workitem.service.update.readpermissioncontext"; //$NON-NLS-1$
	
	/**
	 * The counter is raised by the number of categories before scheduling. The data array has that
	 * same length, which transactionFailed relies on when it subtracts data.length.
	 */
	public static void queue(ITransactionService transactionService, List<ICategory> affectedCategories) {
		fgTaskCounter.addAndGet(affectedCategories.size());
		EObject[] data = affectedCategories.toArray(new EObject[affectedCategories.size()]);
		transactionService.executeTaskAfterCurrentOutermostTransaction(
				COMPONENT_ID,
				TASK_ID,
				data);
	}

	@Override
	public String getTaskId() {
		return TASK_ID;
	}

	@Override
	public void transactionSucceeded(final EObject[] data, boolean readOnly) {
		for (final EObject eObject : data) {
			// An element that is not a category is skipped before the try, so it never decrements
			// the counter. queue adds only categories, so each queued element still gets its one
			// decrement.
			if (!(eObject instanceof ICategory))
				continue;
			try {
				// Each category runs in its own writable transaction, so an exception for one
				// category is logged and the remaining categories still run.
				getTransactionService().runInTransaction(false, new ITransactionRunnable<Object>() {
					public Object run() throws TeamRepositoryException {
						updateWorkItems((ICategory)eObject);
						return null;
					}
				});
			} catch (TeamRepositoryException e) {
				getLog().error(e.getMessage(), e);
			}
			finally {
				// Decremented once per data element in a category instance, matching the
				// per-category increment in queue.
				fgTaskCounter.decrementAndGet();
			}
		}
	}
	
	/**
	 * Counts the work items whose context was saved and logs that count with the category id. A
	 * query failure is logged instead, and a cancel ends the work quietly with no summary.
	 */
	private void updateWorkItems(ICategory category) {
		int updateCount = 0;
		try {
			IServerQueryService queryService = getServerQueryService();
			IItemQueryResult queryResult = queryService.queryItems(WorkItemQueries.workItemsByCategory(), new Object[]{category});
			try {
				while(queryResult.hasNext()) {
					IWorkItemHandle workItemHandle = (IWorkItemHandle) queryResult.nextHandle();
					if (updateWorkItemContext(workItemHandle, category))
						updateCount += 1;
				}
			} finally {
				// Closed in finally so the result is released even if an update throws or the
				// query is cancelled.
				queryResult.close();
			}
			WorkItemServicePlugin.getDefault().log(new Status(IStatus.INFO, "com.ibm.team.workitem.service", //$NON-NLS-1$
					NLS.bind(Messages.getServerString("UpdateReadPermissionsTask.SUMMARY"), //$NON-NLS-1$
							updateCount, 
							category.getItemId().getUuidValue())));
		} catch (TeamRepositoryException e) {
			WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getServerString("UpdateReadPermissionsTask.CATEGORY_FAILURE"), //$NON-NLS-1$
					category.getItemId().getUuidValue()), e);
		} catch (OperationCanceledException e) {
			// Cancelled: nothing more to do
		}
		
	}
	
	/**
	 * Returns true only when the item's context id changed and the item was saved and reindexed. A
	 * repository failure is logged and gives false.
	 */
	private boolean updateWorkItemContext(IWorkItemHandle handle, ICategory category) {
		IWorkItem workItem = null;
		try {
			IRepositoryItemService itemService = getRepositoryItemService();
			IWorkItemServer workItemServer = getWorkItemServer();
			workItem = (IWorkItem) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
			ICategory updatedCategory = (ICategory) itemService.fetchItem(workItem.getCategory(), IRepositoryItemService.COMPLETE);
			// The category is fetched fresh through the work item. If the item has moved to
			// another category, or that category's context no longer equals the one passed in, the
			// item is left alone.
			if (!category.sameItemId(updatedCategory) || !TeamAreaReadPermissionContextUpdater.equalsContext(category, updatedCategory)) {
				// The work item's category no longer matches the changed one: do nothing
				return false;
			}
			IWorkItem workingCopy = (IWorkItem) workItem.getWorkingCopy();
			TeamAreaReadPermissionContextUpdater.updateWorkItemContext(workingCopy, workItemServer);
			// Saving and reindexing happen only when recomputing changed the context id. For
			// example, an item that already carries the new context is neither saved nor counted.
			if (!workItem.getContextId().equals(workingCopy.getContextId())) {
				IWorkItem updatedWorkItem = (IWorkItem) itemService.saveItem(workingCopy);
				Collection<IInformationArtifact> artifactsToIndex = getWorkItemIndexingService().getArtifacts2(updatedWorkItem, null);
				getFullTextService().index(artifactsToIndex, false);
				return true;
			}
		} catch (TeamRepositoryException e) {
			// If the fetch itself failed, workItem is still null, so the handle's uuid is logged
			// in place of the work item id.
			WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getServerString("UpdateReadPermissionsTask.WORK_ITEM_FAILURE"),  //$NON-NLS-1$
					workItem != null ? workItem.getId() :
						handle.getItemId().getUuidValue()), 
					e);
		}
		return false;
	}

	@Override
	public void transactionFailed(EObject[] data) {
		// Lowers the counter by every element at once, undoing queue's increment when the task's
		// transaction fails.
		fgTaskCounter.addAndGet(-data.length);
	}

	private IWorkItemIndexingService getWorkItemIndexingService() {
		return (IWorkItemIndexingService) getService(IWorkItemIndexingService.class);
	}
	
	private IFullTextService getFullTextService() {
		return (IFullTextService) getService(IFullTextService.class);
	}
	
	private IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}
	
	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}	
	
	private IServerQueryService getServerQueryService() {
		return (IServerQueryService) getService(IServerQueryService.class);
	}
	
	private ITransactionService getTransactionService() {
		return (ITransactionService) getService(ITransactionService.class);
	}

	/**
	 * Shared by all task instances, it counts queued categories that have not yet been processed.
	 */
	private static final AtomicInteger fgTaskCounter = new AtomicInteger();
	
	public static int getTaskCount() {
		return fgTaskCounter.get();
	}
	
}
