/*
 * Checked exception for a malformed or unacceptable request, carrying a message and an optional
 * cause.
 */
package com.ibm.team.workitem.service.internal.oslc;

public class BadRequestException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public BadRequestException(String message) {
		super (message,null);
	}
	
	public BadRequestException(String message, Throwable e) {
		super (message,e);
	}
	
}
