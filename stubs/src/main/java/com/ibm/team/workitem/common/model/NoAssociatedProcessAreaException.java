// Stand-in for the host platform's NoAssociatedProcessAreaException: the error a work item save reports when its rule is broken.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.TeamRepositoryException;

public class NoAssociatedProcessAreaException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public NoAssociatedProcessAreaException(String message) {
		super(message);
	}
}
