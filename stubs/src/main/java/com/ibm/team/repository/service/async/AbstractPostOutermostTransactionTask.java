// Stand-in for the host platform's AbstractPostOutermostTransactionTask: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.service.IRepositoryItemService;
import org.eclipse.emf.ecore.EObject;

public abstract class AbstractPostOutermostTransactionTask {

	public String getTaskId() {
		return null;
	}

	public void transactionSucceeded(EObject[] arg0, boolean arg1) {
		}

	public void transactionFailed(EObject[] arg0) {
		}

	public Object getService(Class<IRepositoryItemService> arg0) {
		return null;
	}

	public Object getLog() {
		return null;
	}
}
