// Stand-in for the host platform's QueryCommon: the query API shared by client and server, handing on to the work item query service (IQueryRepositoryService) of its service context.
package com.ibm.team.workitem.common.internal.query;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;

public abstract class QueryCommon implements IQueryCommon {

	private final ICommonServiceContext fServiceContext;

	protected QueryCommon(ICommonServiceContext serviceContext) {
		fServiceContext = serviceContext;
	}

	public ICommonServiceContext getServiceContext() {
		return fServiceContext;
	}

	public IQueryRepositoryService getQueryRepositoryService() {
		return fServiceContext.getService(IQueryRepositoryService.class);
	}

	public IAuditableCommon getAuditableCommon() {
		return fServiceContext.getService(IAuditableCommon.class);
	}

	public <T extends IAuditable> IQueryResult<IResolvedResult<T>> getResolvedTokenResults(UUID token, ItemProfile<T> profile) {
		return null;
	}

	public <T extends IAuditable> IQueryResult<IResolvedResult<T>> getResolvedExpressionResults(IProjectAreaHandle projectArea, com.ibm.team.workitem.common.expression.Statement statement, ItemProfile<T> profile) throws TeamRepositoryException {
		return null;
	}

	/** A new query descriptor of the project area with that query type, name and expression. */
	public IQueryDescriptor createQuery(IProjectAreaHandle projectArea, String queryType, String name, Expression expression) {
		IQueryDescriptor query = (IQueryDescriptor) IQueryDescriptor.ITEM_TYPE.createItem(); // a QueryDescriptor
		query.setProjectArea(projectArea);
		query.setQueryType(queryType);
		query.setName(name);
		query.setExpression(expression);
		return query;
	}

	public List<IQueryDescriptor> findSharedQueries(IProjectAreaHandle projectArea, List<? extends IAuditableHandle> sharingTargets, String queryType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) throws TeamRepositoryException {
		return getQueryRepositoryService().findSharedQueries2(sharingTargets.toArray(new IAuditableHandle[sharingTargets.size()]), projectArea, queryType, null, false, profile);
	}

	public IQueryResult<com.ibm.team.workitem.common.query.IResult> getQueryResults(IQueryDescriptor query) throws TeamRepositoryException {
		return null;
	}

	public com.ibm.team.workitem.common.query.IQueryResult<com.ibm.team.workitem.common.query.IResult> getExpressionResults(com.ibm.team.process.common.IProjectAreaHandle arg0, com.ibm.team.workitem.common.expression.Expression arg1) {
		return null;
	}
}
