/*
 * Carries a single workflow action id into process advice for a work item save, so the advisors
 * can be asked about one action at a time. It reuses the save's operation id and new development
 * line. setAction replaces the array that getActions returns, and run does no work itself.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;

import org.eclipse.core.runtime.IProgressMonitor;

public class ImportStateChangePermissionAdvisableOperation extends AdvisableOperation {

	/**
	 * Stays null until setAction is called, and then holds exactly one id.
	 */
	private String[] fActionIds;

	public ImportStateChangePermissionAdvisableOperation(ISaveParameter saveParameter, IProcessArea processArea) {
		super(saveParameter.getOperationId(), null, processArea,
				saveParameter.getNewDevelopmentLine());
	}

	@Override
	public IOperationReport run(IBehaviorConfiguration config, IProgressMonitor monitor) throws TeamRepositoryException {
		return null;
	}

	@Override
	public String[] getActions() throws TeamRepositoryException {
		return fActionIds;
	}

	public void setAction(String actionId) {
		fActionIds = new String[] { actionId };

	}

}
