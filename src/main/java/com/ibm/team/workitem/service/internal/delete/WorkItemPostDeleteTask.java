/*
 * Runs clean-up work for a deleted work item after the outermost transaction that deleted it has
 * ended. notifyPostDelete adds one to a pending count and queues the work item inside an
 * AsyncParam. When the transaction succeeds, transactionSucceeded runs each registered post-delete
 * participant, then removes attachments that no other item links to, the item's links, the
 * contents of its change events and its full-text entries, and finally generates a delete change
 * event. Each clean-up step catches and logs its own repository exceptions, so the steps after it
 * still run. All tasks share a static counter, which lets joinAll block until every queued task
 * has either succeeded or failed.
 */
package com.ibm.team.workitem.service.internal.delete;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.foundation.common.internal.model.AsyncParam;
import com.ibm.team.foundation.common.internal.model.InternalFactory;
import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.workitem.common.internal.ILinkClosureService;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemPostDeleteParticipant;
import com.ibm.team.workitem.service.internal.lucene.FulltextHelper;
import com.ibm.team.workitem.service.internal.save.notify.ChangeEventGenerator;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

public class WorkItemPostDeleteTask extends AbstractPostOutermostTransactionTask
{
	private static final String COMPONENT_ID = "com.ibm.team.workitem"; //$NON-NLS-1$
	private static final String TASK_ID = "com.ibm.team.workitem.service.delete.postnotification"; //$NON-NLS-1$
	private static final FoundationLog LOGGER = FoundationLog.getLog(WorkItemPostDeleteTask.class);

	/**
	 * The count goes up before the task is queued, so joinAll waits for this task from the moment
	 * it is queued. transactionSucceeded or transactionFailed lowers it again. The work item
	 * travels as the only element of the data array.
	 */
	public static void notifyPostDelete(IWorkItem handle, ITransactionService transactionService) 
	{
		incrementTaskCount();
		
		AsyncParam asyncParam = InternalFactory.eINSTANCE.createAsyncParam();
		asyncParam.setParameter(handle);
		
		transactionService.executeTaskAfterCurrentOutermostTransaction(COMPONENT_ID, TASK_ID, 
				new EObject[] { asyncParam });
	}

	@Override
	public String getTaskId()
	{
		// This is the same id that notifyPostDelete queues the task under.
		return TASK_ID;
	}
	
	@Override 
	public void transactionSucceeded(EObject[] data, boolean wasReadOnly)
	{
		try
		{
			// data[0] is the AsyncParam built in notifyPostDelete, and its parameter is the
			// deleted work item.
			AsyncParam asyncParam = (AsyncParam) data[0];
			IWorkItem deletedWorkItem = (IWorkItem) asyncParam.getParameter();
			
			// Participants run before this task removes the item's attachments, links, change
			// event contents and full-text entries.
			runPostDeleteParticipants(deletedWorkItem);
			runPostDeleteCleanUps(deletedWorkItem);
			
			// This runs last. If it or an earlier step throws, control still reaches the finally
			// block below.
			ChangeEventGenerator.generateChangeEventForWorkItemDelete(deletedWorkItem, getChangeEventService(),
					getWorkItemRepositoryService(), getTimeService());
		}
		finally
		{
			// This sits in finally so that a runtime exception from a clean-up step or from event
			// generation cannot leave joinAll waiting forever.
			decrementTaskCount();
		}
	}
	
	@Override 
	public void transactionFailed(EObject[] data)
	{
		// A failed transaction runs no clean-up, but the count added by notifyPostDelete still has
		// to be released.
		decrementTaskCount();
	}
			
	/**
	 * deleteAttachments has to run before deleteWorkItemLinks, because it finds attachments
	 * through the item's attachment links, which deleteWorkItemLinks may delete.
	 */
	private void runPostDeleteCleanUps(IWorkItem deletedWorkItem)
	{
		deleteAttachments(deletedWorkItem);
		deleteWorkItemLinks(deletedWorkItem);
		cleanChangeEvents(deletedWorkItem);
		deleteFullTextEntries(deletedWorkItem);
	}

	/**
	 * For each attachment linked to the item, deletes the attachment, its full-text entry and all
	 * of its links, unless another item also links to it. A repository exception logs one warning
	 * and skips the attachments that remain.
	 */
	private void deleteAttachments(IWorkItemHandle handle)
	{
		ILinkServiceLibrary linkService = (ILinkServiceLibrary) getLinkService().getServiceLibrary(ILinkServiceLibrary.class);
		IRepositoryItemService itemService = getRepositoryItemService();

		try
		{
			IItemReference itemRef = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
			ILinkQueryPage itemLinksPage = linkService.findLinks("com.ibm.team.workitem.linktype.attachment", itemRef); //$NON-NLS-1$

			for (ILink cur : itemLinksPage.getAllLinksFromHereOn())
			{
				IReference otherRef = cur.getOtherRef(itemRef);
				if (otherRef.isItemReference())
				{
					IItemReference attachmentRef = (IItemReference) otherRef;
					// For example, if an attachment is linked from items A and B and A is deleted,
					// B's link is found, so the attachment and its links are kept.
					if (!hasOtherAttachmentLinks(attachmentRef, handle, linkService))
					{
						deleteAttachment(attachmentRef, itemService);
						deleteAttachmentLinks(attachmentRef, linkService);
					}
				}
			}
		}
		catch (TeamRepositoryException ex)
		{
			log(new Status(IStatus.WARNING, "com.ibm.team.workitem.service", Messages //$NON-NLS-1$
					.getServerString("WorkItemPostDeleteTask.ERROR_CLEANUP_ATTACHMENTS"), ex)); //$NON-NLS-1$
		}
	}

	/**
	 * Returns true at the first attachment link whose other end is an item other than sourceItem.
	 * Links back to sourceItem and ends that are not items are ignored, so an attachment linked
	 * only to the deleted item gives false.
	 */
	private boolean hasOtherAttachmentLinks(IItemReference attachmentReference, IWorkItemHandle sourceItem,
			ILinkServiceLibrary linkService) throws TeamRepositoryException
	{
		ILinkQueryPage linksPage = linkService.findLinks("com.ibm.team.workitem.linktype.attachment", attachmentReference); //$NON-NLS-1$
		for (ILink cur : linksPage.getAllLinksFromHereOn())
		{
			IReference otherRef = cur.getOtherRef(attachmentReference);
			if (otherRef.isItemReference())
			{
				IItemReference itemRef = (IItemReference) otherRef;
				if (!itemRef.getReferencedItem().sameItemId(sourceItem))
				{
					return true;
				}
			}
		}
		return false;
	}

	private void deleteAttachment(IItemReference attachmentRef, IRepositoryItemService itemService) throws TeamRepositoryException
	{
		// If removing the full-text entry fails, deleteFullTextEntries logs the error itself, and
		// the caller still goes on to delete the attachment's links.
		IAttachmentHandle attachment = (IAttachmentHandle) attachmentRef.getReferencedItem();
		itemService.deleteItem(attachment);
		deleteFullTextEntries(attachment);
	}

	private void deleteAttachmentLinks(IItemReference attachmentRef, ILinkServiceLibrary linkService) throws TeamRepositoryException
	{
		// No link type is given here, unlike the attachment-type lookups above.
		ILinkQueryPage linksPage = linkService.findLinks(attachmentRef);
		linkService.deleteLinks(linksPage.getAllLinksFromHereOn());
	}
	
	/**
	 * Removes the link-closure relations of the item's links and deletes the links themselves. A
	 * repository exception logs a warning and skips the links that remain.
	 */
	private void deleteWorkItemLinks(IWorkItemHandle handle)
	{
		ILinkServiceLibrary linkService = (ILinkServiceLibrary) getLinkService().getServiceLibrary(ILinkServiceLibrary.class);		
		ILinkClosureService linkClosureService = getLinkClosureService();

		try
		{
			IItemReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
			ILinkQueryPage linksPage = linkService.findLinks(reference);
			for (ILink cur : linksPage.getAllLinksFromHereOn())
			{
				// The relation goes first: removeRelation looks for the link that it stands for.
				if (ILinkClosureService.SUPPORTED_LINK_TYPES.contains(cur.getLinkTypeId()))
				{
					IItemHandle srcItem = getItemHandle(cur.getSourceRef());
					IItemHandle tgtItem = getItemHandle(cur.getTargetRef());

					// A link with a null end or an end that is not an item is skipped here, but it
					// may still be deleted below.
					if (srcItem != null && tgtItem != null) {
						linkClosureService.removeRelation(cur.getLinkTypeId(), srcItem.getItemId(), tgtItem.getItemId());
					}
				}

				// Only delete unconstrained links or valid work item links
				if (!cur.getLinkType().isConstrained() || WorkItemLinkTypes.isValidLinkType(cur.getLinkType().getLinkTypeId()))
				{
					linkService.deleteLink(cur);
				}

			}
		}
		catch (TeamRepositoryException ex)
		{
			log(new Status(IStatus.WARNING, "com.ibm.team.workitem.service", Messages //$NON-NLS-1$
					.getServerString("WorkItemPostDeleteTask.ERROR_CLEANUP_LINKS"), ex)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Finds every change event whose item is the deleted work item, fetches each one complete and
	 * rewrites it through cleanChangeEvent. The query result is closed even when fetching or
	 * cleaning throws.
	 */
	private void cleanChangeEvents(IWorkItem deletedWorkItem)
	{
		IServerQueryService queryService = getServerQueryService();
		IRepositoryItemService repositoryItemService = getRepositoryItemService();
		
		BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// The predicate compares each event's item with a handle argument, which queryItems binds
		// to deletedWorkItem.
		IPredicate pred = model.item()._eq(query.newItemHandleArg());
		query.filter(pred);

		try
		{
			IItemQueryResult result = queryService.queryItems(query, new Object[] { deletedWorkItem });
			try
			{
				// When no event refers to the item, nothing is fetched.
				if (result.hasNext())
				{
					IItemHandle[] changeEventHandles = result.toHandleArray();
					IItem[] changeEvents = repositoryItemService.fetchItems(changeEventHandles, IRepositoryItemService.COMPLETE);
					// cleanChangeEvent catches save failures itself, so one event that fails to
					// save does not stop the others.
					for (IItem changeEvent : changeEvents)
					{
						cleanChangeEvent((IChangeEvent) changeEvent, deletedWorkItem);
					}
				}
			}
			finally
			{
				result.close();
			}
		}
		catch (TeamRepositoryException ex)
		{
			log(new Status(IStatus.WARNING, "com.ibm.team.workitem.service", Messages //$NON-NLS-1$
					.getServerString("WorkItemPostDeleteTask.ERROR_CLEANUP_CHANGE_EVENTS"), ex)); //$NON-NLS-1$
		}
	}

	/**
	 * Clears the identifying fields on a working copy of the event, sets its category, records the
	 * deleted item's location and saves the copy. A failed save is logged and not thrown.
	 */
	private void cleanChangeEvent(IChangeEvent changeEvent, IWorkItem deletedWorkItem)
	{
		IChangeEvent workingCopy = (IChangeEvent) changeEvent.getWorkingCopy();
		workingCopy.setAuthor(null);
		workingCopy.setContributors(null);
		workingCopy.setDescription(null);
		workingCopy.setItem(null);
		workingCopy.setOwnerNamespace(null);
		workingCopy.setPriority(null);
		workingCopy.setProcessArea(null);
		workingCopy.setTitle(null);
		
		// Work item and approval changes become delete events; the last-read sentinel keeps its category
        String category = changeEvent.getCategory();
        if ("com.ibm.team.feeds.workItemChange".equals(category) || "com.ibm.team.feeds.approvalChange".equals(category)) {
            workingCopy.setCategory("com.ibm.team.feeds.workItemDelete");
        } else if (!"com.ibm.team.workitem.trs.changes.lastRead.sentinel".equals(category)) {
            // Any category other than the three named above is cleared.
            workingCopy.setCategory(null);
        }
		
		// The location is kept as a relative URI string because setItem(null) above removed the
		// event's reference to the item.
		workingCopy.setStringExtension("deleted_workitem_rel_named_loc", Location.namedLocation(deletedWorkItem, null).toRelativeUri().toString()); //$NON-NLS-1$
		// Without a predecessor state the delete stems from a creation event
		String oldStateId = changeEvent.getStringExtension("predecessor_state_id"); //$NON-NLS-1$
		// An empty predecessor id is treated the same as a missing one.
		if (oldStateId == null || oldStateId.isEmpty())
		{
			workingCopy.setStringExtension("deleted_workitem_creation_event", Boolean.toString(true)); //$NON-NLS-1$
		}
		
		try
		{
			getChangeEventService().save(workingCopy);
		}
		catch (TeamRepositoryException ex)
		{
			log(new Status(IStatus.WARNING, "com.ibm.team.workitem.service", Messages //$NON-NLS-1$
					.getServerString("WorkItemPostDeleteTask.ERROR_CLEANUP_CHANGE_EVENTS"), ex)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Accepts any item handle, so it serves both the work item and its attachments. A repository
	 * error is logged rather than thrown.
	 */
	private void deleteFullTextEntries(IItemHandle handle)
	{
		IFullTextService fullTextService = getFullTextService();
		IAuditableServer auditableService = getAuditableServer();
		try
		{
			URIReference relativeRef = FulltextHelper.createPartialURIReference(handle, auditableService);
			fullTextService.delete(relativeRef, null);
		}
		catch (TeamRepositoryException ex)
		{
			log(new Status(IStatus.WARNING, "com.ibm.team.workitem.service", Messages //$NON-NLS-1$
					.getServerString("WorkItemPostDeleteTask.ERROR_CLEANUP_FULLTEXT_ENTRIES"), ex)); //$NON-NLS-1$
		}
	}

	/**
	 * Each participant runs inside its own try block. An exception of any kind, whether from
	 * obtaining the participant or from running it, is logged, and the next participant still
	 * runs. A null participant is skipped.
	 */
	private void runPostDeleteParticipants(IWorkItemHandle handle)
	{
		List<IPostDeleteParticipantDescriptor> participantDescs = 
			WorkItemPostDeleteParticipantRegistry.getInstance().getDescriptors();
		
		for (IPostDeleteParticipantDescriptor curDesc : participantDescs)
		{
			try
			{
				IWorkItemPostDeleteParticipant curPart = curDesc.getParticipant();
				if (curPart != null)
				{
					curPart.run(handle);
				}				
			}
			catch (Exception ex)
			{
				log(new Status(IStatus.WARNING, "com.ibm.team.workitem.service", //$NON-NLS-1$
						Messages.getServerString("WorkItemPostDeleteTask.ERROR_RUNNING_DELETE_PARTICIPANT"), ex)); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Returns null for a null reference or one that is not an item reference, and
	 * deleteWorkItemLinks uses that null to skip removing the closure relation.
	 */
	private IItemHandle getItemHandle(IReference ref) {
		if (ref != null && ref.isItemReference()) {
			return ((IItemReference) ref).getReferencedItem();
		}		
		return null;
	}
	
	/**
	 * Puts the status's plug-in id and message into the ERROR_MESSAGE_FORMAT server string and
	 * logs the result at error level, with the status's exception attached.
	 */
	private static void log(IStatus status)
	{
		String message = NLS.bind(Messages.getServerString("WorkItemPostDeleteTask.ERROR_MESSAGE_FORMAT"), //$NON-NLS-1$
				status.getPlugin(), status.getMessage());
		LOGGER.error(message, status.getException());
	}
		
	/**
	 * Each of these getters looks up its service again on every call, and none of them keeps the
	 * result.
	 */
	private IRepositoryItemService getRepositoryItemService()
	{
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	private IChangeEventService getChangeEventService()
	{
		return (IChangeEventService) getService(IChangeEventService.class);
	}
	
	private IServerQueryService getServerQueryService()
	{
		return (IServerQueryService) getService(IServerQueryService.class);
	}
	
	private ILinkService getLinkService()
	{
		return (ILinkService) getService(ILinkService.class);
	}
	
	private ILinkClosureService getLinkClosureService()
	{
		return (ILinkClosureService) getService(ILinkClosureService.class);
	}
	
	private IFullTextService getFullTextService()
	{
		return (IFullTextService) getService(IFullTextService.class);
	}
	
	private IAuditableServer getAuditableServer()
	{
		return (IAuditableServer) getService(IAuditableServer.class);
	}
	
	private IWorkItemRepositoryService getWorkItemRepositoryService() 
	{
		return (IWorkItemRepositoryService) getService(IWorkItemRepositoryService.class);		
	}
	
	private ITimeService getTimeService()
	{
		return (ITimeService) getService(ITimeService.class);
	}
	
	// Count of pending post-delete tasks; joinAll waits until it drops to zero
	private static Integer[] fgTasks = new Integer[] {0};
	public static void joinAll() {
		// The array itself serves as the monitor, and its single element is the count that this
		// monitor guards.
		synchronized (fgTasks) {
			try {
				// The loop checks the count again after every wake-up. An interrupt ends the wait
				// quietly and returns, even if tasks are still pending.
				while (fgTasks[0] > 0) {
					fgTasks.wait();
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	private static void incrementTaskCount() {
		synchronized (fgTasks) {
			fgTasks[0]++;
		}
	}
	
	/**
	 * notifyAll is called only when the count reaches zero, because that is the only condition
	 * joinAll waits for.
	 */
	private void decrementTaskCount() {
		synchronized (fgTasks) {
			fgTasks[0]--;
			if (fgTasks[0] == 0) {
				fgTasks.notifyAll();
			}
		}
	}
}
