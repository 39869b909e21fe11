// Stand-in for the host platform's IServerQueryService: runs item and data queries on the server (HostMain backs it by QueryEngine).
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;

public interface IServerQueryService {

	Object[] EMPTY_PARAMETERS = new Object[0];

	IDataQueryResult queryData(IDataQuery arg0, Object[] arg1) throws TeamRepositoryException;

	IDataQueryResult queryDataInContext(IDataQuery arg0, Object[] arg1, UUID[] arg2) throws TeamRepositoryException;

	IDataQueryResult uncommittedQueryData(IDataQuery arg0, Object[] arg1) throws TeamRepositoryException;

	IItemQueryResult queryItems(IItemQuery arg0, Object[] arg1) throws TeamRepositoryException;

	IItemQueryResult queryItemsInContext(IItemQuery arg0, Object[] arg1, UUID[] arg2) throws TeamRepositoryException;

	IItemQueryResult uncommittedQueryItems(IItemQuery arg0, Object[] arg1) throws TeamRepositoryException;
}
