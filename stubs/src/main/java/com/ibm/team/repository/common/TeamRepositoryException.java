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

	public Object getData() {
		return null;
	}

	public void setData(StringLengthValidationErrorDTO arg0) {
		}
}
