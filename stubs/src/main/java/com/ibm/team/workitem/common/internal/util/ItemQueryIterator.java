// Stand-in for the host platform's ItemQueryIterator: iterates the item handles that an item query
// finds, at most maxResults (all where not positive), through the auditable service's query iterator.
package com.ibm.team.workitem.common.internal.util;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.QueryIterator;

public class ItemQueryIterator<T> extends QueryIterator<T> {

	private QueryIterator<IItemHandle> fIterator;
	private final int fMaxResults;
	private int fCount;

	public ItemQueryIterator(IAuditableCommon auditableCommon, IItemQuery query, Object[] parameters, int maxResults, UUID[] contextIds) {
		if (auditableCommon != null)
			fIterator = auditableCommon.<IItemHandle> getItemQueryIterator(query, parameters, contextIds, null);
		fMaxResults = maxResults;
	}

	public boolean hasNext(IProgressMonitor arg0) throws TeamRepositoryException {
		return fIterator != null && (fMaxResults <= 0 || fCount < fMaxResults) && fIterator.hasNext(arg0);
	}

	@SuppressWarnings("unchecked")
	public T next(IProgressMonitor arg0) throws TeamRepositoryException {
		fCount++;
		return fIterator == null ? null : (T) fIterator.next(arg0);
	}
}
