// Stand-in for the host platform's ITransactionService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

import org.eclipse.emf.ecore.EObject;

public interface ITransactionService {

	Object executeTaskAfterCurrentOutermostTransaction(String arg0, String arg1, EObject[] arg2);

	<T> T runInTransaction(boolean arg0, ITransactionRunnable<T> arg1) throws com.ibm.team.repository.common.TeamRepositoryException;
}
