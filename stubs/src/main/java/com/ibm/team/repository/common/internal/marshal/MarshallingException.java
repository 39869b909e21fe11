// Stand-in for the host platform's MarshallingException: an object could not be written to or read from its text form.
package com.ibm.team.repository.common.internal.marshal;

public class MarshallingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MarshallingException(String message, Throwable cause) {
		super(message, cause);
	}
}
