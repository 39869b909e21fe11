package com.ibm.team.workitem.service.internal.projectmove;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.projectmove.handler.ItemsToDeleteIterator;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.lucene.FulltextHelper;

import java.util.List;

/**
 * Iterator returning work items to be deleted after the "move project area"
 * operation has finished.
 */
public class WorkItemsToDeleteIterator extends ItemsToDeleteIterator<IItemHandle> {

	private final IAuditableServer fAuditableServer;
	private final IFullTextService fFullTextService;

	public WorkItemsToDeleteIterator(IServerQueryService serverQueryService, IAuditableServer auditableServer,
			IFullTextService fulltextService, List<IItemType> itemTypesToCopy, List<IItemHandle> projectAreasMoved) {
		super(serverQueryService, itemTypesToCopy, projectAreasMoved);
		this.fAuditableServer = auditableServer;
		this.fFullTextService = fulltextService;
	}

	@Override
	public IItemHandle next() throws TeamRepositoryException {
		// The item is taken from the superclass first, so an exhausted iterator fails there before
		// any index entry is touched.
		IItemHandle item = super.next();

		// Only work items and attachments have fulltext entries; every other item type is returned
		// unchanged. Type identity is compared with == because item types are shared singletons.
		if (IWorkItem.ITEM_TYPE == item.getItemType() || IAttachment.ITEM_TYPE == item.getItemType()) {
			// Update the fulltext indexes
			URIReference uriReference = FulltextHelper.createPartialURIReference(item, fAuditableServer);
			// The index entry is removed as the item is handed out, so callers that stop iterating
			// early leave the remaining items indexed.
			fFullTextService.delete(uriReference, null);
		}
		return item;
	}

	/**
	 * Fetches items for an entity type marked protected. Work items are
	 * fetched with the work item query for the moved project areas; all other
	 * item types use the inherited behavior.
	 * 
	 * @param itemType
	 *            the item type the participator has been registered
	 * @throws TeamRepositoryException
	 */
	@Override
	protected void fetchItemsForProtectedType(final IItemType itemType) throws TeamRepositoryException {
		// IWorkItem
		if (IWorkItem.ITEM_TYPE == itemType) {
			// Work items are found through the work item move query rather than the generic fetch;
			// the result replaces queryResult for the following next() calls.
			queryResult = WorkItemQueryIterator.queryWorkItemsToMove(queryService, projectAreasToMove);
		}
		else {
			super.fetchItemsForProtectedType(itemType);
		}
	}

}
