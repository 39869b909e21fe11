/*
 * Finds the items to delete from the source after a project move, treating relation items
 * specially. A relation is deleted only when both its source and target lie in moved project
 * areas. Other types use the inherited query, and results land in the inherited queryResult field.
 */
package com.ibm.team.workitem.service.internal.projectmove;

import com.ibm.team.projectmove.handler.ItemsToDeleteIterator;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.workitem.common.internal.linkClosure.query.BaseRelationQueryModel;
import com.ibm.team.workitem.common.linkClosure.IRelation;

import java.util.ArrayList;
import java.util.List;

public class LinkClosureToDeleteQueryIterator extends ItemsToDeleteIterator<IItemHandle> {

	public LinkClosureToDeleteQueryIterator(IServerQueryService queryService, List<IItemType> itemTypesToQuery,
			List<IItemHandle> projectAreasToMove) {
		super(queryService, itemTypesToQuery, projectAreasToMove);
	}
		
	@Override
	protected void fetchItemsForProtectedType(IItemType itemType) throws TeamRepositoryException {
		if (IRelation.ITEM_TYPE == itemType) {
			BaseRelationQueryModel.RelationQueryModel q = BaseRelationQueryModel.RelationQueryModel.ROOT;
			IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(q);
			// One placeholder set per end, each sized to the moved project areas.
			IItemHandleInputArg[] sourceParams = createParams(query);
			IItemHandleInputArg[] targetParams = createParams(query);
			IPredicate sourceExp = q.source().projectArea()._in(sourceParams);
			IPredicate targetExp = q.target().projectArea()._in(targetParams);
			// AND means a relation linking a moved area to one that stays behind is kept, even
			// though the copy pass takes it too.
			query.filter(sourceExp._and(targetExp));
			
			List<IItemHandle> params = new ArrayList<IItemHandle>();
			params.addAll(projectAreasToMove);
			// Doubling the list gives one value for each of the 2n placeholders, the first n for
			// the source set and the next n for the target set.
			params.addAll(projectAreasToMove);
			
			queryResult = queryService.queryItems(query, params.toArray());
		} else {
			super.fetchItemsForProtectedType(itemType);
		}
	}

	/**
	 * Array length equals the number of moved project areas, matching each half of the value list
	 * built above.
	 */
	private IItemHandleInputArg[] createParams(IItemQuery query) {
		IItemHandleInputArg[] regsitryParams = new IItemHandleInputArg[projectAreasToMove.size()];
		for (int i = 0; i < regsitryParams.length; i++) {
			regsitryParams[i] = query.newItemHandleArg();
		}
		return regsitryParams;
	}

}
