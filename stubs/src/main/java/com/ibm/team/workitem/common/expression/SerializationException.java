// Stand-in for the host platform's SerializationException: a query expression could not be read or written.
package com.ibm.team.workitem.common.expression;

public class SerializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int fReason;

	public SerializationException(String message) {
		this(message, null);
	}

	public SerializationException(String message, Throwable cause) {
		this(message, cause, 0);
	}

	public SerializationException(String message, Throwable cause, int reason) {
		super(message, cause);
		fReason = reason;
	}

	/** Why reading or writing failed: 0 for a plain failure, 1 where the expression names what no longer exists. */
	public int getReason() {
		return fReason;
	}
}
