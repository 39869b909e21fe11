// Stand-in for the host platform's AdvisableOperation: declared from the calls that the work item service makes.
package com.ibm.team.process.common.advice;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AdvisableOperation {

	public IOperationReport run(IBehaviorConfiguration arg0, IProgressMonitor arg1) throws TeamRepositoryException {
		return null;
	}

	public String[] getActions() throws TeamRepositoryException {
		return null;
	}

	public IProcessArea[] getSecondaryProcessAreas() {
		return null;
	}

	public String[] getSecondaryActions(IProcessArea arg0) throws TeamRepositoryException {
		return null;
	}
}
