// Stand-in for the host platform's IInternalTransactionService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.internal;

public interface IInternalTransactionService {

	<T> T runInTransaction(boolean arg0, IRepositoryRunnable<T> arg1);
}
