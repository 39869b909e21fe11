/*
 * Checked exception for the importer's REST clients, carrying a message, an underlying cause, or
 * both.
 */
package com.ibm.team.workitem.service.internal.importer;

public class RestClientException extends Exception {

	private static final long serialVersionUID = -5575041260660882338L;
	
	public RestClientException(String message){
		// Passing null records the cause explicitly, so a later initCause call throws
		// IllegalStateException.
		super(message,null);
	}

	public RestClientException(Throwable e) {
		super(e);
	}
	
	public RestClientException(String message, Throwable e){
		super(message, e);
	}

}
