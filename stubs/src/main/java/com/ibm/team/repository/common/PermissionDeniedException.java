// Stand-in for the host platform's PermissionDeniedException: the repository exception thrown when an operation is refused for lack of a permission.
package com.ibm.team.repository.common;

public class PermissionDeniedException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String message) {
		super(message);
	}

	public PermissionDeniedException(String message, Throwable cause) {
		super(message, cause);
	}
}
