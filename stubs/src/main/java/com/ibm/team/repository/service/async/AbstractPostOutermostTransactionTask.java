// Stand-in for the host platform's AbstractPostOutermostTransactionTask: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.service.AbstractService;
import org.eclipse.emf.ecore.EObject;

public abstract class AbstractPostOutermostTransactionTask extends AbstractService {

	public String getTaskId() {
		return null;
	}

	public void transactionSucceeded(EObject[] arg0, boolean arg1) {
		}

	public void transactionFailed(EObject[] arg0) {
		}

}
