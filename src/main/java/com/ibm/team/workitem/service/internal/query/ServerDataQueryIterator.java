package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.workitem.common.QueryIterator;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An implementation of the interface for server data queries that internally
 * uses the query service to get a result iterator.
 * 
 */
public class ServerDataQueryIterator<T> extends QueryIterator<T> {

    private final IServerQueryService fQueryService;
    private final IDataQuery fQuery;
    private final Object[] fParameters;
    private final UUID[] fContextIds;
    private final QueryIterator.ReadMode fReadMode;

    /**
     * This is created lazily on first use, so building the iterator never runs the query.
     */
    private IDataQueryResult fResult;
    
    /**
     * Creates a new Iterator.
     * 
     * @param queryService
     *            service used to run the query
     * @param query
     *            query to run
     * @param parameters
     *            parameters to bind
     * @param contextIds
     *            context ids to query in, or null
     * @param mode
     *            read mode, committed if null
     */
    public ServerDataQueryIterator(IServerQueryService queryService, IDataQuery query, Object[] parameters, UUID[] contextIds, ReadMode mode) {
        this.fQueryService = queryService;
        this.fQuery = query;
        // A null parameter array is replaced with the empty constant, and a null mode with
        // COMMITTED.
        this.fParameters = (parameters != null) ? parameters : IServerQueryService.EMPTY_PARAMETERS;
        this.fContextIds = contextIds;
        this.fReadMode = (mode != null) ? mode : ReadMode.COMMITTED;
    }

    @Override
    public boolean hasNext(IProgressMonitor monitor) throws TeamRepositoryException {
        return getResult().hasNext();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T next(IProgressMonitor monitor) throws TeamRepositoryException {
        // Only the first column of each row is returned. The cast is not checked against T.
        return (T) getResult().nextDataRow().getObject(0);
    }

    private IDataQueryResult getResult() throws TeamRepositoryException {
        if(fResult == null) {
            // Context ids are honored only for committed reads. Uncommitted reads ignore them.
            if(fReadMode == ReadMode.COMMITTED) {
                if(fContextIds == null) {
                    fResult = fQueryService.queryData(fQuery, fParameters);
                } else {
                    fResult = fQueryService.queryDataInContext(fQuery, fParameters, fContextIds);
                }
            } else {
                fResult = fQueryService.uncommittedQueryData(fQuery, fParameters);
            }
        }
        return fResult;
    }

    @Override
    public void close() throws TeamRepositoryException {
        // Close does nothing if the query never ran or the result is already closed, so it can be
        // called more than once.
        if(fResult != null && !fResult.isClosed())
            fResult.close();
    }
}
