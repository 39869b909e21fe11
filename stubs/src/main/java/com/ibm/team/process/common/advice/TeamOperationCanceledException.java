// Stand-in for the host platform's TeamOperationCanceledException: the repository exception of that name.
package com.ibm.team.process.common.advice;

public class TeamOperationCanceledException extends com.ibm.team.repository.common.TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	private IOperationReport fReport;

	/** The operation was refused: the report tells by whom and why. */
	public TeamOperationCanceledException(IOperationReport report, String message) {
		super(message);
		fReport = report;
	}

	public IOperationReport getReport() {
		return fReport;
	}

	public TeamOperationCanceledException(String message) {
		super(message);
	}

	public TeamOperationCanceledException(String message, Throwable cause) {
		super(message, cause);
	}

}
