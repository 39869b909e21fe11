package com.ibm.team.workitem.service.internal.util;

/**
 * Thrown by {@link XMLParserUtil} when a document cannot be read or a handler fails.
 */
public class XMLParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause is the underlying I/O, parser or handler exception.
	 */
	public XMLParseException(Throwable cause) {
		super(cause);
	}
}
