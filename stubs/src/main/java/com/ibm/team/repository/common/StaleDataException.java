// Stand-in for the host platform's StaleDataException: the repository exception of that name.
package com.ibm.team.repository.common;

public class StaleDataException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public StaleDataException(String message) {
		super(message);
	}

	public StaleDataException(String message, Throwable cause) {
		super(message, cause);
	}

}
