/*
 * Offers one dynamic action for each enumeration stored in the current project area, under the
 * createliteral action path. computeActions builds these actions from findPersistedEnumerations,
 * which queries enumerations only when the process container is a project area.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.AbstractDynamicActionProvider;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.query.BaseEnumerationQueryModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class EnumerationsDynamicActionProvider extends AbstractDynamicActionProvider {

	public DynamicAction[] computeActions(IPath actionPath) throws TeamRepositoryException {
		List<DynamicAction> actions = new ArrayList<DynamicAction>();
		// Any path other than exactly createliteral yields an empty array. Each action's id is the
		// enumeration identifier, and its label is bound with the enumeration name.
		if ("createliteral".equals(actionPath.toString())) { //$NON-NLS-1$
			List<Enumeration> enumerations = findPersistedEnumerations();
			for (Enumeration e : enumerations) {
				DynamicAction action = new DynamicAction(this, e.getIdentifier(), NLS.bind(Messages.getClientString("EnumerationsDynamicActionProvider.CREATE_ENUM_VALUE"), e.getName()), null); //$NON-NLS-1$
				actions.add(action);
			}
		}
		return actions.toArray(new DynamicAction[actions.size()]);
	}
	
	private List<Enumeration> findPersistedEnumerations() throws TeamRepositoryException {
		List<Enumeration> enumerations = new ArrayList<Enumeration>();
		IProcessContainer container = getProcessContainer();
		// Containers that are not project areas get an empty list, and so no actions.
		if (!(container instanceof IProjectArea)) {
			return enumerations;
		}
		IProjectArea projectArea = (IProjectArea)container;
	
		BaseEnumerationQueryModel.EnumerationQueryModel model = BaseEnumerationQueryModel.EnumerationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
	
		IPredicate predicate = model.projectArea()._eq(projectArea);
		query.filter(predicate);
	
		// Only the first page, requested with a size of 512, is read, and every fetched item is
		// cast to Enumeration.
		IItemQueryPage itemQueryPage = getQueryService().queryItems(query, IQueryService.EMPTY_PARAMETERS, 512);
		IItem[] items = getRepositoryItemService().fetchItems(itemQueryPage.handlesAsArray(), null);
		for (IItem item : items) {
			enumerations.add((Enumeration) item);
		}
		
		return enumerations;
	}
}
