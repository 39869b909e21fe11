// Stand-in for the host platform's QueryException: a query names what its model does not have.
package com.ibm.team.repository.common.query;

public class QueryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public QueryException(String message) {
		super(message);
	}
}
