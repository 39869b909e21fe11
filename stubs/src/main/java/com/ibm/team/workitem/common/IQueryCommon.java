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
}
