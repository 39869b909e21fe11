// Stand-in for the host platform's QueryExpiredException: thrown when the page of a query result is asked for after the result was dropped.
package com.ibm.team.repository.common;

public class QueryExpiredException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public QueryExpiredException(String message) {
		super(message);
	}
}
