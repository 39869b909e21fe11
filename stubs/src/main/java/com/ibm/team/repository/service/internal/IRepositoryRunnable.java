// Stand-in for the host platform's IRepositoryRunnable: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.internal;

public interface IRepositoryRunnable<T> {

	/** The work of the transaction, with the mediator that reads the repository's data. */
	T run(IRepositoryDataMediator mediator) throws com.ibm.team.repository.common.TeamRepositoryException;
}
