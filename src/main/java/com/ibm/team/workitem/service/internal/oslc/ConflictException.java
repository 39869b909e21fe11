package com.ibm.team.workitem.service.internal.oslc;

/**
 * A request that conflicts with the current state of the resource, such as a value that the
 * resource does not accept; answered with 409.
 */
public class ConflictException extends BadRequestException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends BadRequestException, so handlers catching that also catch conflicts.
	 */
	public ConflictException(String message) {
		super(message);
	}
}
