// Stand-in for the host platform's IQueryService: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.service;

public interface IQueryService {

	Object[] EMPTY_PARAMETERS = new Object[0];

	com.ibm.team.repository.common.query.IItemQueryPage queryItems(com.ibm.team.repository.common.query.IItemQuery query, Object[] parameters, int pageSize) throws com.ibm.team.repository.common.TeamRepositoryException;

	com.ibm.team.repository.common.query.IQueryPage fetchPage(com.ibm.team.repository.common.UUID token, int startPosition, int pageSize) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The first page of the rows of a data query with these parameters. */
	com.ibm.team.repository.common.query.IDataQueryPage queryData(com.ibm.team.repository.common.query.IDataQuery query, Object[] parameters, int pageSize) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The first page of the items of the query read in the given contexts. */
	com.ibm.team.repository.common.query.IItemQueryPage queryItemsInContext(com.ibm.team.repository.common.query.IItemQuery query, Object[] parameters, int pageSize, com.ibm.team.repository.common.UUID[] contextIds) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The first page of the items that match a serialized text query. */
	com.ibm.team.repository.common.query.ITextQueryPage executeTextQuery(String query, int pageSize) throws com.ibm.team.repository.common.TeamRepositoryException;
}
