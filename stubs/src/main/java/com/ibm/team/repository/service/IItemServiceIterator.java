// Stand-in for the host platform's IItemServiceIterator: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

public interface IItemServiceIterator {

	boolean hasNext();

	com.ibm.team.repository.common.IItem next() throws com.ibm.team.repository.common.TeamRepositoryException;
}
