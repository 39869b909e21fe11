// Stand-in for the host platform's IQueryResult: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

public interface IQueryResult<T> {

	boolean hasNext(org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	T next(org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;
}
