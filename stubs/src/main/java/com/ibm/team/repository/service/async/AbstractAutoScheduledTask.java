// Stand-in for the host platform's AbstractAutoScheduledTask: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

public abstract class AbstractAutoScheduledTask extends AbstractService {

	/** The id under which the host schedules the task. */
	public abstract String getTaskId();

	/** Called by the host on each turn of the task's schedule. */
	protected abstract void runTask() throws TeamRepositoryException;
}
