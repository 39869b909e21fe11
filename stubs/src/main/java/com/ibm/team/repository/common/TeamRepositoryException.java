// Stand-in for the host platform's repository: the checked exception of repository operations.
package com.ibm.team.repository.common;

import com.ibm.team.workitem.common.internal.rcp.dto.StringLengthValidationErrorDTO;

public class TeamRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public TeamRepositoryException(String message) {
		super(message);
	}

	public TeamRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public TeamRepositoryException(Throwable cause, String message) {
		this(message, cause);
	}

	public TeamRepositoryException(Throwable cause) {
		super(cause);
	}

	private Object fData;

	/** The data the exception carries for its handler (e.g. a validation error DTO). */
	public Object getData() {
		return fData;
	}

	public void setData(Object data) {
		fData = data;
	}
}
