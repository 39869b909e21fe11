// Stand-in for the host platform's QueryIterator: iterates over the results of a work item query, one at a time or as a list.
package com.ibm.team.workitem.common;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class QueryIterator<T> {
	public static enum ReadMode {
		COMMITTED, UNCOMMITTED
	}

	public boolean hasNext(IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		// Always false in this stub, so toList gives an empty list; the platform's iterator yields
		// the query's results.
		return false;
	}

	public T next(IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return null;
	}

	public void close() throws com.ibm.team.repository.common.TeamRepositoryException {
		}

	/** The remaining results as a list. */
	public List<T> toList(IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		List<T> list = new java.util.ArrayList<T>();
		while (hasNext(monitor))
			list.add(next(monitor));
		return list;
	}
}
