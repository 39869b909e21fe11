// Stand-in for the host platform's ModelParsingException: a process specification that does not parse, with the line and column of the fault.
package com.ibm.team.process.internal.common.model;

public class ModelParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int fLineNumber;
	private final int fColumnNumber;

	public ModelParsingException(String message, int lineNumber, int columnNumber) {
		super(message);
		fLineNumber = lineNumber;
		fColumnNumber = columnNumber;
	}

	public int getLineNumber() {
		return fLineNumber;
	}

	public int getColumnNumber() {
		return fColumnNumber;
	}
}
