/*
 * Wraps a server item query as a lazy iterator over item handles of type T. The constructor only
 * stores the query, parameters, optional context ids and read mode. The first hasNext or next call
 * runs the query once and caches the result, and each later next takes the following handle from
 * it. close releases that result only if the query ran and the result is still open.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.workitem.common.QueryIterator;

import org.eclipse.core.runtime.IProgressMonitor;

public class ServerItemQueryIterator<T extends IItemHandle> extends QueryIterator<T> {

	private final IServerQueryService fQueryService;

	private final IItemQuery fQuery;

	private final Object[] fParameters;

	private final UUID[] fContextIds;

	private final ReadMode fReadMode;

	private IItemQueryResult fResult;

	public ServerItemQueryIterator(IServerQueryService queryService, IItemQuery query,
			Object[] parameters, UUID[] contextIds, ReadMode readMode) {
		fQueryService = queryService;
		fQuery = query;
		// Null parameters are replaced by IServerQueryService.EMPTY_PARAMETERS, so the service
		// never receives null.
		fParameters = parameters != null
				? parameters
				: IServerQueryService.EMPTY_PARAMETERS;
		fContextIds = contextIds;
		// A null read mode means a committed read.
		fReadMode = readMode != null ? readMode : ReadMode.COMMITTED;
	}

	@Override
	public boolean hasNext(IProgressMonitor monitor) throws TeamRepositoryException {
		return getResult().hasNext();
	}

	public T next(IProgressMonitor monitor) throws TeamRepositoryException {
		// Because of erasure this cast is not checked here. A handle of another type only fails
		// with ClassCastException where the caller uses it as T.
		@SuppressWarnings("unchecked")
		final T itemHandle = (T) getResult().nextHandle();
		return itemHandle;
	}

	private IItemQueryResult getResult() throws TeamRepositoryException {
		// If the service call throws, fResult stays null, and the query is tried again on the next
		// call.
		if (fResult == null) {
			// Committed reads choose queryItems or queryItemsInContext depending on whether
			// context ids were given. Uncommitted reads call uncommittedQueryItems without the
			// context ids.
			if (fReadMode == ReadMode.COMMITTED) {
				if (fContextIds == null) {
					fResult = fQueryService.queryItems(fQuery, fParameters);
				} else {
					fResult = fQueryService.queryItemsInContext(fQuery, fParameters, fContextIds);
				}
			} else {
				fResult = fQueryService.uncommittedQueryItems(fQuery, fParameters);
			}
		}
		return fResult;
	}

	@Override
	public void close() throws TeamRepositoryException {
		// Does nothing when no query was started or its result is already closed.
		if (fResult != null && !fResult.isClosed()) {
			fResult.close();
		}
	}
}
