// Stand-in for the host platform's MultiStaleDataException: a save failed because some of its items were changed by someone else since they were read.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.TeamRepositoryException;

public class MultiStaleDataException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	private final com.ibm.team.repository.common.IReconcileReport[] fReconcileReports;

	public MultiStaleDataException(String message) {
		this(message, new com.ibm.team.repository.common.IReconcileReport[0]);
	}

	/** The reports of the items that were changed by someone else. */
	public MultiStaleDataException(String message, com.ibm.team.repository.common.IReconcileReport[] reconcileReports) {
		super(message);
		fReconcileReports = reconcileReports;
	}

	public com.ibm.team.repository.common.IReconcileReport[] getReconcileReports() {
		return fReconcileReports;
	}
}
