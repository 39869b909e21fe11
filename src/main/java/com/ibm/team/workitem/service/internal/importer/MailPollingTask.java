/*
 * Auto-scheduled task whose every run fetches the IMailReceiverService through getService and
 * calls its receiveMail; getTaskId always returns one fixed id string.
 */
package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

public class MailPollingTask extends AbstractAutoScheduledTask {
	private static final String TASK_ID = "MailPollingTask"; //$NON-NLS-1$

	@Override
	public String getTaskId() {
		return TASK_ID;
	}
	
	@Override
	protected void runTask() throws TeamRepositoryException {		
		// Overlapping runs are not guarded here; receiveMail checks its own running flag before
		// doing any work.
		mailReceiverService().receiveMail();
	}
	
	private IMailReceiverService mailReceiverService() {
		return (IMailReceiverService) getService(IMailReceiverService.class);
	}
}
