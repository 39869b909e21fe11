// Stand-in for the host platform's ITransactionRunnable: the work that runs inside a repository transaction.
package com.ibm.team.repository.service;

public interface ITransactionRunnable<T> {

	/** The work done inside the transaction; its result is the transaction's. */
	T run() throws com.ibm.team.repository.common.TeamRepositoryException;
}
