/*
 * Finds work items whose string extension keyed by the ranking attribute id holds an empty string,
 * and removes that attribute from each one. migrate runs the query from getWorkItemsToMigrate,
 * then walks the iterator: it fetches each item, resolves the attribute once per project area,
 * removes it on a working copy and saves through saveWorkItem. A failure on one item is logged and
 * added to a single MultiStatus, and the run goes on. The iterator is closed in a finally block.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Migration handler to migrate work items that have an empty string for new ranking value to null.  
 */
public class EmptyRankWorkItemsMigrationHandler {

	private final Log fLog;

    // Dependencies
	private final IWorkItemServer fWorkItemServer;
	private final IAuditableServer fAuditableServer;
	private final IRepositoryItemService fRepositoryItemService;

	/**
	 * Create a new instance.
	 * 
	 * @param log
	 * @param workItemServer
	 * @param auditableServer
	 * @param repositoryItemService
	 */
	public EmptyRankWorkItemsMigrationHandler(Log log, IWorkItemServer workItemServer, IAuditableServer auditableServer, IRepositoryItemService repositoryItemService) {
		fLog = log;
		fWorkItemServer = workItemServer;
		fAuditableServer = auditableServer;
		fRepositoryItemService = repositoryItemService;
	}

	/**
	 * Exceptions from the query or from moving the iterator propagate. Only failures while
	 * handling a single item are folded into the returned status.
	 */
	public IStatus migrate() throws TeamRepositoryException {
		//Query database for work items that have an empty string for new ranking value
		QueryIterator<IWorkItemHandle> itemsToMigrate = getWorkItemsToMigrate();
		return migrateWorkItems(itemsToMigrate);
	}

	public QueryIterator<IWorkItemHandle> getWorkItemsToMigrate() throws TeamRepositoryException {

		BaseWorkItemQueryModel.WorkItemQueryModel model = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// Matches string extensions whose key is the ranking attribute id and whose value is
		// exactly the empty string, so items without that extension are not selected.
		IPredicate predicate = model.stringExtensions()._eqKeyValue("com.ibm.team.apt.attribute.planitem.newRanking._pm7NmRYUEd6L1tNIGdz5qQ", "");
		query.filter(predicate);
		// distinct stops the same work item from being returned more than once.
		query.distinct();
		
		return fAuditableServer.getItemQueryIterator(query, IQueryService.EMPTY_PARAMETERS, null, null);
	}

	private IStatus migrateWorkItems(QueryIterator<IWorkItemHandle> itr) throws TeamRepositoryException {
		MultiStatus status = new MultiStatus("com.ibm.team.workitem.service", 0, "Migrate workitems with empty ranking values", null);
		int count = 0;
		try {
			// Caches the ranking attribute by project area UUID, so 100 items spread over 2
			// project areas cost 2 findAttribute calls rather than 100.
			HashMap<UUID, IAttribute> rankingAttributes = new HashMap<UUID, IAttribute > ();
			while (itr.hasNext(null)){		
				IWorkItemHandle handle = itr.next(null);
				// The try sits inside the loop, so a failing item is recorded and the loop moves
				// on to the next handle.
				try {
					IWorkItem workItem = (IWorkItem) fRepositoryItemService.fetchItem(handle, IRepositoryItemService.COMPLETE);	
					
					//See if the attribute is in our ranking attribute map
					IAttribute rankingAttribute = (IAttribute) rankingAttributes.get(workItem.getProjectArea().getItemId());
					if(rankingAttribute == null) {
						//Get the attribute for the ranking
						rankingAttribute = fWorkItemServer.findAttribute(workItem.getProjectArea(), "com.ibm.team.apt.attribute.planitem.newRanking._pm7NmRYUEd6L1tNIGdz5qQ", null);
						
						//Cache is so that we don't look up the attribute each time we migrate a workitem. 
						rankingAttributes.put(workItem.getProjectArea().getItemId(), rankingAttribute);
					}
					
					// The fetched item is not edited directly: the attribute is removed on a
					// working copy, and that copy is what gets saved.
					IWorkItem workingCopy = (IWorkItem) workItem.getWorkingCopy();
					workingCopy.removeCustomAttribute(rankingAttribute);
					saveWorkItem(workingCopy);	
					// count grows only after a successful save, so the debug line reports
					// successes, not items visited.
					count++;
					status.add(Status.OK_STATUS);
				} catch (TeamRepositoryException e) {
					logError((new StringBuilder("Error migrating empty ranked work item: ")).append(handle.getItemId().toString()).toString());
					status.add(handleException(e));
				}		
			}
		} finally {
			// Closing in finally releases the iterator even when hasNext or next throws.
			itr.close();
		}
		logDebug((new StringBuilder()).append(count).append(" empty ranked work items migrated.").toString());
		return status;
	}

	/**
	 * Protected so a subclass can change how each working copy is persisted. The loop calls it
	 * once per item.
	 */
	protected void saveWorkItem(IWorkItem workingCopy)
			throws TeamRepositoryException {
		fRepositoryItemService.saveItem(workingCopy);
	}

	private IStatus handleException(Exception x) {
		return handleException(x, x.getMessage());
	}

	/**
	 * Builds an ERROR status from the message and the exception, logs it through the plugin and
	 * returns it so the caller can add it to the MultiStatus.
	 */
	private IStatus handleException(Exception x, String message) {
		Status status =  new Status(IStatus.ERROR, "com.ibm.team.workitem.service", message, x);
		WorkItemServicePlugin.getDefault().log(status);
		return status; 
	}

	private void logError(String message) {
		// Reuses the status path with no exception, so the message is logged as an ERROR entry and
		// the returned status is dropped.
		handleException(null, message);
	}

	private void logDebug(String message) {
		fLog.debug(message);
	}

}
