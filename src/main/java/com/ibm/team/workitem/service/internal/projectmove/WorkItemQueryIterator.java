package com.ibm.team.workitem.service.internal.projectmove;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;

import java.util.List;

/**
 * Queries the work items of the project areas that a project move moves.
 */
public class WorkItemQueryIterator {

	/**
	 * The handles of the work items whose project area is one of the given areas.
	 */
	public static IItemQueryResult queryWorkItemsToMove(IServerQueryService queryService, List<IItemHandle> projectAreas) throws TeamRepositoryException {
		BaseWorkItemQueryModel.WorkItemQueryModel model = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// One handle argument per project area, so the _in filter has exactly as many placeholders
		// as the values passed on the last line. Both follow the list's order and must keep the
		// same length.
		IItemHandleInputArg[] args = new IItemHandleInputArg[projectAreas.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = query.newItemHandleArg();
		}
		query.filter(model.projectArea()._in(args));
		// The project area handles fill the handle arguments in list order.
		return queryService.queryItems(query, projectAreas.toArray());
	}
}
