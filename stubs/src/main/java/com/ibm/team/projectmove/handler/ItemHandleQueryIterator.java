// Stand-in for the host platform's ItemHandleQueryIterator: iterates the items of the given types to
// copy in a project move; for each type fetchItemsForProtectedType sets queryResult (as ItemsToDeleteIterator
// does by default), whose handles next() hands out in turn.
package com.ibm.team.projectmove.handler;

import java.util.List;

import com.ibm.team.projectmove.service.IProjectMoveHelperService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.IServerQueryService;

public class ItemHandleQueryIterator<T> extends ItemsToDeleteIterator<T> {

	protected final IProjectMoveHelperService projectMoveHelperService;

	public ItemHandleQueryIterator(IServerQueryService queryService, IProjectMoveHelperService projectMoveHelperService, List<IItemType> itemTypes, List<IItemHandle> projectAreasToMove) {
		super(queryService, itemTypes, projectAreasToMove);
		this.projectMoveHelperService = projectMoveHelperService;
	}
}
