/*
 * Wraps a lazily run work item query as one page of auditable results for the OSLC paging base
 * class. The subclass supplies the query through queryItems. The first call that needs results
 * runs it once, applies the inherited page size and start index, and caches it. hasNext and
 * readNext drive iteration within the page, and getNextPage drains the page before reading the
 * continuation token. The size and token methods read from the same cached result.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;

public abstract class AbstractPagedAuditablesProvider extends AbstractPagedResourcesProvider<IAuditable> {

	/**
	 * Cached query result; it is null until getQueryResult first runs, and every method reuses it
	 * after that.
	 */
	private IQueryResult<IResolvedResult<IAuditable>> fQueryResults;

	protected AbstractPagedAuditablesProvider(String resourceType, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		super(resourceType, parameters);
	}

	protected abstract IQueryResult<IResolvedResult<IAuditable>> queryItems(RequestParameters parameters) throws TeamRepositoryException, BadRequestException;

	private IQueryResult<IResolvedResult<IAuditable>> getQueryResult() throws TeamRepositoryException, BadRequestException {
		if (fQueryResults == null) {
			fQueryResults = queryItems(getParameters());
			fQueryResults.setPageSize(getPageSize());
			fQueryResults.setStartIndex(getStartIndex());
		}
		return fQueryResults;
	}

	@Override
	public boolean hasNext() throws TeamRepositoryException, BadRequestException {
		// Stops at the page boundary even if the query has more: with start 200 and page size 50,
		// nextIndex 249 gives 49 < 50 so true, and nextIndex 250 gives false.
		if (getQueryResult().hasNext(null) && getNextIndex() - getStartIndex() < getPageSize()) {
			return true;
		}
		return false;
	}

	@Override
	protected IResolvedResult<IAuditable> readNext() throws TeamRepositoryException, BadRequestException {
		return hasNext() ? getQueryResult().next(null) : null;
	}

	@Override
	public UUID getCurrentPage() throws TeamRepositoryException, BadRequestException {
		return getQueryResult().getToken(null);
	}

	@Override
	public UUID getNextPage() throws TeamRepositoryException, BadRequestException {
		while (hasNext()) {
			next();
		}
		return getQueryResult().hasNext(null) ? getQueryResult().getToken(null) : null;
	}

	@Override
	public int getTotalSize() throws TeamRepositoryException, BadRequestException {
		return getQueryResult().getResultSize(null).getTotal();
	}

}
