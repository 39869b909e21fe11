// Stand-in for the host platform's IQueryCommon: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IQueryCommon {

	/** Runs the statement in the project area and answers the items that meet it, resolved with the profile. */
	<T extends com.ibm.team.repository.common.IAuditable> com.ibm.team.workitem.common.query.IQueryResult<com.ibm.team.workitem.common.query.IResolvedResult<T>> getResolvedExpressionResults(com.ibm.team.process.common.IProjectAreaHandle projectArea, com.ibm.team.workitem.common.expression.Statement statement, com.ibm.team.workitem.common.model.ItemProfile<T> profile) throws com.ibm.team.repository.common.TeamRepositoryException;

	List<IQueryDescriptor> findSharedQueries(IProjectAreaHandle arg0, List<IAuditableHandle> arg1, Object arg2, ItemProfile<IQueryDescriptor> arg3, IProgressMonitor arg4);
}
