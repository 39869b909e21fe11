/*
 * Finds the items to copy during a project move, treating relation items specially. A relation is
 * selected when its source or its target belongs to any of the moved project areas. All other item
 * types fall back to the inherited per-type query, and results land in the inherited queryResult
 * field.
 */
package com.ibm.team.workitem.service.internal.projectmove;

import com.ibm.team.projectmove.handler.ItemHandleQueryIterator;
import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.service.IProjectMoveHelperService;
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

public class LinkClosureQueryIterator extends ItemHandleQueryIterator<ItemHandleDTO> {

	public LinkClosureQueryIterator(IServerQueryService queryService, IProjectMoveHelperService projectMoveHelperService, List<IItemType> types,
			List<IItemHandle> projectAreasToMove) {
		super(queryService, projectMoveHelperService, types, projectAreasToMove);
	}
	
	@Override
	protected void fetchItemsForProtectedType(IItemType itemType) throws TeamRepositoryException {
		// The item type is compared by reference against the relation type constant.
		if (IRelation.ITEM_TYPE == itemType) {
			BaseRelationQueryModel.RelationQueryModel q = BaseRelationQueryModel.RelationQueryModel.ROOT;
			IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(q);
			// Two separate placeholder sets are created, one for the source project area test and
			// one for the target test, each with one argument per moved project area.
			IItemHandleInputArg[] sourceParams = createParams(query);
			IItemHandleInputArg[] targetParams = createParams(query);
			IPredicate sourceExp = q.source().projectArea()._in(sourceParams);
			IPredicate targetExp = q.target().projectArea()._in(targetParams);
			// OR keeps a relation when either end is in a moved project area.
			query.filter(sourceExp._or(targetExp));
			
			List<IItemHandle> params = new ArrayList<IItemHandle>();
			params.addAll(projectAreasToMove);
			// The project areas are added twice so there is one value for each of the 2n
			// placeholders: the first n fill the source set, the next n the target set. For
			// example, three moved areas give six placeholders and six values.
			params.addAll(projectAreasToMove);
			
			queryResult = queryService.queryItems(query, params.toArray());
		} else {
			super.fetchItemsForProtectedType(itemType);
		}
	}

	/**
	 * Builds one new handle argument per moved project area; the array length must match the
	 * number of values supplied later.
	 */
	private IItemHandleInputArg[] createParams(IItemQuery query) {
		IItemHandleInputArg[] regsitryParams = new IItemHandleInputArg[projectAreasToMove.size()];
		for (int i = 0; i < regsitryParams.length; i++) {
			regsitryParams[i] = query.newItemHandleArg();
		}
		return regsitryParams;
	}

}
