// Stand-in for the host platform's IQueryCommon: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResult;

public interface IQueryCommon {

	/** Runs the statement in the project area and answers the items that meet it, resolved with the profile. */
	<T extends com.ibm.team.repository.common.IAuditable> com.ibm.team.workitem.common.query.IQueryResult<com.ibm.team.workitem.common.query.IResolvedResult<T>> getResolvedExpressionResults(com.ibm.team.process.common.IProjectAreaHandle projectArea, com.ibm.team.workitem.common.expression.Statement statement, com.ibm.team.workitem.common.model.ItemProfile<T> profile) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The queries of the query type shared with any of the sharing targets in the project area. */
	List<IQueryDescriptor> findSharedQueries(IProjectAreaHandle projectArea, List<? extends IAuditableHandle> sharingTargets, String queryType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	com.ibm.team.workitem.common.IAuditableCommon getAuditableCommon();

	/** A new query descriptor of the project area with that query type, name and expression. */
	IQueryDescriptor createQuery(IProjectAreaHandle projectArea, String queryType, String name, com.ibm.team.workitem.common.expression.Expression expression);

	/** The results of running the stored query. */
	com.ibm.team.workitem.common.query.IQueryResult<com.ibm.team.workitem.common.query.IResult> getQueryResults(IQueryDescriptor query) throws com.ibm.team.repository.common.TeamRepositoryException;

	IQueryResult<IResult> getExpressionResults(IProjectAreaHandle arg0, Expression arg1);

	/** The resolved results of the query's expression, evaluated in its project area on the profile's item type. */
	default <T extends com.ibm.team.repository.common.IAuditable> IQueryResult<com.ibm.team.workitem.common.query.IResolvedResult<T>> getResolvedQueryResults(IQueryDescriptor query, ItemProfile<T> profile) throws com.ibm.team.repository.common.TeamRepositoryException {
		return getResolvedExpressionResults(query.getProjectArea(), new com.ibm.team.workitem.common.expression.Statement(new com.ibm.team.workitem.common.expression.SelectClause(profile.getItemType()), query.getExpression()), profile);
	}

	/**
	 * The result of the expression (a statement, or conditions selecting the profile's item type) in
	 * the project area; the query runs when the result is first read, with the start index, page size
	 * and limit set on it by then.
	 */
	default <T extends com.ibm.team.repository.common.IAuditable> IQueryResult<com.ibm.team.workitem.common.query.IResolvedResult<T>> getResolvedExpressionResults(final IProjectAreaHandle projectArea, Expression expression, final ItemProfile<T> profile) {
		final com.ibm.team.workitem.common.expression.Statement statement = expression instanceof com.ibm.team.workitem.common.expression.Statement ? (com.ibm.team.workitem.common.expression.Statement) expression
				: new com.ibm.team.workitem.common.expression.Statement(new com.ibm.team.workitem.common.expression.SelectClause(profile.getItemType()), expression);
		return new IQueryResult<com.ibm.team.workitem.common.query.IResolvedResult<T>>() {
			private IQueryResult<com.ibm.team.workitem.common.query.IResolvedResult<T>> fResult;
			private int fStartIndex;
			private int fPageSize = -1;
			private int fLimit = -1;

			private IQueryResult<com.ibm.team.workitem.common.query.IResolvedResult<T>> result() throws com.ibm.team.repository.common.TeamRepositoryException {
				if (fResult == null) {
					fResult = getResolvedExpressionResults(projectArea, statement, profile);
					fResult.setStartIndex(fStartIndex);
					if (fPageSize >= 0)
						fResult.setPageSize(fPageSize);
					if (fLimit >= 0)
						fResult.setLimit(fLimit);
				}
				return fResult;
			}

			public boolean hasNext(IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
				return result().hasNext(monitor);
			}

			/** The next page of the result, at most the page size set on it. */
			public List<com.ibm.team.workitem.common.query.IResolvedResult<T>> nextPage(IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
				return result().nextPage(monitor);
			}

			public com.ibm.team.workitem.common.query.IResolvedResult<T> next(IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
				return result().next(monitor);
			}

			public void setPageSize(int pageSize) {
				fPageSize = pageSize;
			}

			public void setStartIndex(int startIndex) {
				fStartIndex = startIndex;
			}

			public com.ibm.team.repository.common.UUID getToken(IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
				return result().getToken(monitor);
			}

			public com.ibm.team.workitem.common.query.ResultSize getResultSize(IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
				return result().getResultSize(monitor);
			}

			public void setLimit(int limit) {
				fLimit = limit;
			}

			public int getStartIndex() {
				return fStartIndex;
			}
		};
	}

	/** Saves the query (new or a working copy) and answers the saved query. */
	IQueryDescriptor save(IQueryDescriptor query, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	void delete(com.ibm.team.workitem.common.query.IQueryDescriptorHandle query, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The number of items the query finds. */
	int countQueryResults(IQueryDescriptor query, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The number of items the query finds in each value of the attribute. */
	List<com.ibm.team.workitem.common.query.IGroupCount> getQueryGroupCounts(IQueryDescriptor query, String attributeIdentifier, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The queries of the query type that the contributor owns in the project area. */
	List<IQueryDescriptor> findPersonalQueries(IProjectAreaHandle projectArea, com.ibm.team.repository.common.IContributorHandle owner, String queryType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	default List<IQueryDescriptor> findQuickPlannerPersonalQueries(IProjectAreaHandle projectArea, com.ibm.team.repository.common.IContributorHandle owner, String queryType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return new java.util.ArrayList<IQueryDescriptor>();
	}

	default List<IQueryDescriptor> findQuickPlannerSharedQueries(IProjectAreaHandle projectArea, List<? extends IAuditableHandle> sharingTargets, String queryType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return new java.util.ArrayList<IQueryDescriptor>();
	}
}
