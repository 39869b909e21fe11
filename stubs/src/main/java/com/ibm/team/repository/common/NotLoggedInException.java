// Stand-in for the host platform's NotLoggedInException: the repository exception thrown when the caller is not signed in.
package com.ibm.team.repository.common;

public class NotLoggedInException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public NotLoggedInException() {
		super((String) null);
	}
}
