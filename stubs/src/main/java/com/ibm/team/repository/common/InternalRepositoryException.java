// Stand-in for the host platform's InternalRepositoryException: the repository exception thrown when an operation fails for an internal reason.
package com.ibm.team.repository.common;

public class InternalRepositoryException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public InternalRepositoryException(String message) {
		super(message);
	}

	public InternalRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
