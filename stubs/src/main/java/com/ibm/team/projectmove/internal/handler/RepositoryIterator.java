// Stand-in for the host platform's RepositoryIterator: an iterator over repository data whose steps may fail.
package com.ibm.team.projectmove.internal.handler;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface RepositoryIterator<T> {

	boolean hasNext() throws TeamRepositoryException;

	T next() throws TeamRepositoryException;
}
