// Stand-in for the host platform's IQueryResult: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

public interface IQueryResult<T> {

	boolean hasNext(org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	T next(org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	void setPageSize(int pageSize);

	void setStartIndex(int startIndex);

	/** The token of the current page of the result. */
	com.ibm.team.repository.common.UUID getToken(org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	ResultSize getResultSize(org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	void setLimit(int limit);

	int getStartIndex();

	/** The next page of results; here (where the result keeps no page size) all that remain. */
	default java.util.List<T> nextPage(org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		java.util.List<T> page = new java.util.ArrayList<T>();
		while (hasNext(monitor))
			page.add(next(monitor));
		return page;
	}
}
