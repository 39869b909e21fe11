/*
 * Walks the rows of a paged data query one by one, fetching the following page from the query
 * service each time the current page runs out of rows. The constructor runs the query and keeps
 * the first page; hasNext, next and fetchNextPage share the current page and row index. When the
 * last page is used up, the page is set to null and iteration ends.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IQueryService;

import java.util.List;

public class DataQueryRowIterator {
    
    private final IQueryService fQueryService;
    
    private IDataQueryPage fCurrentPage;
    private int fRow;
    
    public DataQueryRowIterator(IQueryService queryService,  IDataQuery dataQuery, List<?> parameters) throws TeamRepositoryException {
        // use a default page size
        this(queryService, dataQuery, parameters != null ? parameters.toArray() : null, 512);
    }
    
    public DataQueryRowIterator(IQueryService queryService, IDataQuery dataQuery, Object[] parameters, int pageSize) throws TeamRepositoryException {
        fQueryService = queryService;
        // With no query service nothing is queried and the iterator starts empty.
        fCurrentPage = fQueryService != null ? fQueryService.queryData(dataQuery, parameters, pageSize) : null;
        fRow = 0;
    }
    
    public int getResultSize() {
        return fCurrentPage.getResultSize();
    }
    
    public int getStartPosition() {
        return fCurrentPage.getStartPosition();
    }
    
    public UUID getToken() {
        return fCurrentPage.getToken();
    }
    
    public boolean hasNext() throws TeamRepositoryException {
        if ((fCurrentPage != null && fRow < fCurrentPage.getSize()) || fetchNextPage()) {
            return true;
        }
        return false;
    }

    public IDataRow next() throws TeamRepositoryException {
        // Gives null rather than failing when no rows remain.
        return hasNext() ? fCurrentPage.getRow(fRow++ ) : null;
    }

    private boolean fetchNextPage() throws TeamRepositoryException {
        if (fCurrentPage == null) {
            return false;
        }
        if (fCurrentPage.hasNext()) {
            // Requests as many rows as the current page holds.
            fCurrentPage= (IDataQueryPage) fQueryService.fetchPage(fCurrentPage.getToken(), fCurrentPage.getNextStartPosition(), fCurrentPage.getSize());
            fRow= 0;
        } else {
            // no more pages
            fCurrentPage= null;
            fRow= 0;
        }
        // Re-checking through hasNext passes over an empty fetched page; after the last page it
        // yields false since the page is null.
        return hasNext();
    }

}
