// Stand-in for the host platform's ItemsToDeleteIterator: after a project move, iterates the items
// of the given types to delete at the source; for each type fetchItemsForProtectedType sets
// queryResult (nothing by default), whose handles next() hands out in turn.
package com.ibm.team.projectmove.handler;

import java.util.List;

import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

public class ItemsToDeleteIterator<T> implements RepositoryIterator<T> {

	protected final IServerQueryService queryService;
	protected final List<IItemHandle> projectAreasToMove;
	protected IItemQueryResult queryResult;
	private final List<IItemType> fItemTypes;
	private int fNextType;

	public ItemsToDeleteIterator(IServerQueryService queryService, List<IItemType> itemTypes, List<IItemHandle> projectAreasToMove) {
		this.queryService = queryService;
		this.fItemTypes = itemTypes;
		this.projectAreasToMove = projectAreasToMove;
	}

	protected void fetchItemsForProtectedType(IItemType itemType) throws TeamRepositoryException {
		queryResult = null;
	}

	public boolean hasNext() throws TeamRepositoryException {
		while ((queryResult == null || !queryResult.hasNext()) && fItemTypes != null && fNextType < fItemTypes.size())
			fetchItemsForProtectedType(fItemTypes.get(fNextType++));
		return queryResult != null && queryResult.hasNext();
	}

	@SuppressWarnings("unchecked")
	public T next() throws TeamRepositoryException {
		if (!hasNext())
			throw new java.util.NoSuchElementException();
		return (T) queryResult.nextHandle();
	}
}
