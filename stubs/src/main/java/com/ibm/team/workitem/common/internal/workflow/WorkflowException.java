// Stand-in for the host platform's WorkflowException: a workflow could not be read from the process configuration.
package com.ibm.team.workitem.common.internal.workflow;

import com.ibm.team.repository.common.TeamRepositoryException;

public class WorkflowException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public WorkflowException(String message) {
		super(message);
	}
}
