// Stand-in for the host platform's process component: thrown by a process data validator to refuse a process change.
package com.ibm.team.process.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ProcessDataValidationException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public ProcessDataValidationException(String message) {
		super(message);
	}

	public ProcessDataValidationException(Throwable cause) {
		super(cause);
	}
}
