// Stand-in for the host platform's IInListValueSource: the values of a large in-list, read once one by one.
package com.ibm.team.repository.common.query.ast;

public interface IInListValueSource<T> {

	boolean hasNext() throws com.ibm.team.repository.common.TeamRepositoryException;

	T next() throws com.ibm.team.repository.common.TeamRepositoryException;
}
