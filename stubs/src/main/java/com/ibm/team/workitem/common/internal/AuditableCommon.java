// Stand-in for the host platform's AuditableCommon: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import java.util.List;

public abstract class AuditableCommon implements IAuditableCommon {

	private final ICommonServiceContext fServiceContext;

	public AuditableCommon(ICommonServiceContext serviceContext) {
		fServiceContext = serviceContext;
	}

	public ICommonServiceContext getServiceContext() {
		return fServiceContext;
	}

	public boolean isSet(int arg0, int arg1) {
		return false;
	}

	public Object update(List<IAuditable> arg0, Object arg1) {
		return null;
	}

	public IAccessGroup getAccessGroupForGroupContextId(UUID arg0, Object arg1) {
		return null;
	}

	/** The current state of the item of that item id (the store finds an item by its id whatever its type), or null where there is none. */
	public IItem fetchItem(UUID arg0, Object arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.repository.service.IRepositoryItemService items = fServiceContext.getService(com.ibm.team.repository.service.IRepositoryItemService.class);
		return items == null ? null : (IItem) items.fetchItems(new com.ibm.team.repository.common.IItemHandle[] { com.ibm.team.repository.common.IContributor.ITEM_TYPE.createItemHandle(arg0, null) }, null)[0];
	}

	/** The first rows (at most the page size, when above 0) that the server's query service answers; none where the context has no query service or there is no query. */
	public com.ibm.team.repository.common.query.IDataQueryPage queryData(com.ibm.team.repository.common.query.IDataQuery arg0, Object[] arg1, int arg2, org.eclipse.core.runtime.IProgressMonitor arg3) throws com.ibm.team.repository.common.TeamRepositoryException {
		final List<com.ibm.team.repository.common.query.IDataRow> rows = new java.util.ArrayList<com.ibm.team.repository.common.query.IDataRow>();
		com.ibm.team.repository.service.IServerQueryService queries = fServiceContext.getService(com.ibm.team.repository.service.IServerQueryService.class);
		com.ibm.team.repository.service.IDataQueryResult result = queries == null || arg0 == null ? null : queries.queryData(arg0, arg1);
		while (result != null && result.hasNext() && (arg2 <= 0 || rows.size() < arg2))
			rows.add(result.nextDataRow());
		return new com.ibm.team.repository.common.query.IDataQueryPage() {
			public int getResultSize() {
				return rows.size();
			}

			public com.ibm.team.repository.common.query.IDataRow getRow(int index) {
				return rows.get(index);
			}

			public int getSize() {
				return rows.size();
			}

			public boolean hasNext() {
				return false;
			}

			public com.ibm.team.repository.common.UUID getToken() {
				return null;
			}

			public int getStartPosition() {
				return 0;
			}

			public int getNextStartPosition() {
				return 0;
			}
		};
	}

	public void addItemTypeCache(com.ibm.team.repository.common.IItemType itemType, AuditableCache.IItemTypeCache<? extends com.ibm.team.repository.common.IAuditable> typeCache) {
	}

	/** The project area's project development line, else its first one, or null. */
	public com.ibm.team.process.common.IDevelopmentLine findDefaultDevelopmentLine(com.ibm.team.process.common.IProjectAreaHandle arg0, org.eclipse.core.runtime.IProgressMonitor arg1) {
		try {
			com.ibm.team.process.common.IProjectArea area = resolveAuditable(arg0, com.ibm.team.workitem.common.model.ItemProfile.<com.ibm.team.process.common.IProjectArea> createFullProfile(com.ibm.team.process.common.IProjectArea.ITEM_TYPE), arg1);
			com.ibm.team.process.common.IDevelopmentLineHandle line = area.getProjectDevelopmentLine();
			if (line == null && area.getDevelopmentLines().length > 0)
				line = area.getDevelopmentLines()[0];
			return line == null ? null : (com.ibm.team.process.common.IDevelopmentLine) resolveAuditable(line, com.ibm.team.workitem.common.model.ItemProfile.createFullProfile(line.getItemType()), arg1);
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A handle of the item type on that item id and state id (arg2, a UUID or null). */
	public com.ibm.team.repository.common.IAuditableHandle createAuditableHandle(com.ibm.team.repository.common.IItemType arg0, com.ibm.team.repository.common.UUID arg1, Object arg2) {
		return (com.ibm.team.repository.common.IAuditableHandle) arg0.createItemHandle(arg1, (com.ibm.team.repository.common.UUID) arg2);
	}

	/** The process area or access group that the context id names, else the id itself (the public context or an unknown one). */
	public Object resolveAccessContext(com.ibm.team.repository.common.UUID arg0, Object arg1) {
		com.ibm.team.repository.service.IRepositoryItemService items = fServiceContext.getService(com.ibm.team.repository.service.IRepositoryItemService.class);
		Object found = items == null ? null : items.fetchItems(new com.ibm.team.repository.common.IItemHandle[] { com.ibm.team.process.common.IProjectArea.ITEM_TYPE.createItemHandle(arg0, null) }, null)[0];
		return found instanceof com.ibm.team.process.common.IProcessArea || found instanceof IAccessGroup ? found : arg0;
	}

	/** A further page of a query's result, by the query service. */
	public Object fetchPage(com.ibm.team.repository.common.UUID arg0, int arg1, int arg2, Object arg3) throws com.ibm.team.repository.common.TeamRepositoryException {
		return fServiceContext.getService(com.ibm.team.repository.common.service.IQueryService.class).fetchPage(arg0, arg1, arg2);
	}

	/** The first page of the query's result, by the query service. */
	public com.ibm.team.repository.common.query.IItemQueryPage queryItems(com.ibm.team.repository.common.query.IItemQuery arg0, Object[] arg1, int arg2, Object arg3) throws com.ibm.team.repository.common.TeamRepositoryException {
		return fServiceContext.getService(com.ibm.team.repository.common.service.IQueryService.class).queryItems(arg0, arg1, arg2);
	}
}
