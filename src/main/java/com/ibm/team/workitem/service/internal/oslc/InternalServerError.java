/*
 * Unchecked error for server-side failures, wrapping a cause or carrying only a message.
 */
package com.ibm.team.workitem.service.internal.oslc;

public class InternalServerError extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public InternalServerError(Exception e) {
		super(e);
	}
	
	public InternalServerError(String message) {
		super(message);
	}
	
}
