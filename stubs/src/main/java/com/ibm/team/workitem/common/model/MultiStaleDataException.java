// Stand-in for the host platform's MultiStaleDataException: a save failed because some of its items were changed by someone else since they were read.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.TeamRepositoryException;

public class MultiStaleDataException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public MultiStaleDataException(String message) {
		super(message);
	}

	public com.ibm.team.repository.common.IReconcileReport[] getReconcileReports() {
		return new com.ibm.team.repository.common.IReconcileReport[0];
	}
}
