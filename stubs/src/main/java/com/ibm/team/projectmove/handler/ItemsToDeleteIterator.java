// Stand-in for the host platform's ItemsToDeleteIterator: after a project move, iterates the items
// of the given types to delete at the source; for each type fetchItemsForProtectedType sets
// queryResult (by default the items of the type whose project area is one of the moved areas; nothing
// for a type with no project area), whose handles next() hands out in turn.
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
		if (!itemType.getQueryModel().getAllReferences().contains("projectArea")) //$NON-NLS-1$
			return;
		com.ibm.team.repository.common.query.IItemQuery query = (com.ibm.team.repository.common.query.IItemQuery) com.ibm.team.repository.common.query.IItemQuery.FACTORY.newInstance(itemType.getQueryModel());
		com.ibm.team.repository.common.query.ast.IItemHandleInputArg[] args = new com.ibm.team.repository.common.query.ast.IItemHandleInputArg[projectAreasToMove.size()];
		for (int i = 0; i < args.length; i++)
			args[i] = query.newItemHandleArg();
		query.filter(((com.ibm.team.repository.common.query.ast.ISingleItemQueryModel) itemType.getQueryModel().getReference("projectArea"))._in(args)); //$NON-NLS-1$
		queryResult = queryService.queryItems(query, projectAreasToMove.toArray());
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
