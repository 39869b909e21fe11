// Stand-in for the host platform's AdvisableOperation: declared from the calls that the work item service makes.
package com.ibm.team.process.common.advice;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AdvisableOperation {

	private String fOperationId;
	private Object fOperationData;
	private IProcessArea fProcessArea;

	protected AdvisableOperation() {
	}

	/** An operation of this id (what advisors are declared for) on the data, run in the process area. */
	public AdvisableOperation(String operationId, Object operationData, IProcessArea processArea) {
		fOperationId = operationId;
		fOperationData = operationData;
		fProcessArea = processArea;
	}

	/** As above; the development line is not kept. */
	public AdvisableOperation(String operationId, Object operationData, IProcessArea processArea, Object developmentLine) {
		this(operationId, operationData, processArea);
	}

	public String getOperationId() {
		return fOperationId;
	}

	public Object getOperationData() {
		return fOperationData;
	}

	public IProcessArea getProcessArea() {
		return fProcessArea;
	}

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
