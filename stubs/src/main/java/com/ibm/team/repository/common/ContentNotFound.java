// Stand-in for the host platform's ContentNotFound: the repository exception of that name.
package com.ibm.team.repository.common;

public class ContentNotFound extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public ContentNotFound(String message) {
		super(message);
	}

	public ContentNotFound(String message, Throwable cause) {
		super(message, cause);
	}

}
