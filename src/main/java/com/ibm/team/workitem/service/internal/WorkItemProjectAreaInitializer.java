/*
 * Prepares work item data when a project area is initialized, then announces that the area is
 * ready.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProjectAreaInitializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ITransactionService;

public class WorkItemProjectAreaInitializer extends AbstractService implements IProjectAreaInitializer {

	/**
	 * The rollback task is queued before initialization so that WorkItemRollbackTask undoes the
	 * work item initialization if the enclosing outermost transaction fails. The notification is
	 * sent only after initialize returns without throwing.
	 */
	public void run(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		WorkItemRollbackTask.queue((ITransactionService) getService(ITransactionService.class), projectArea);
		getWorkItemServer().getProjectConfiguration(projectArea).initialize();
		
		// send notification that this project area has been initialized
		IProjectChangeEventGenerator projectChangeEventGenerator = (IProjectChangeEventGenerator) getService(IProjectChangeEventGenerator.class);
		projectChangeEventGenerator.projectAreaInitialized(projectArea);
	}
	
	private IInternalWorkItemServer getWorkItemServer() {
		return (IInternalWorkItemServer)getService(IInternalWorkItemServer.class);
	}
	
}
