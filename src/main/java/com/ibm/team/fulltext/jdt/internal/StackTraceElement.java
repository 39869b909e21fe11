package com.ibm.team.fulltext.jdt.internal;

/**
 * One stack trace element found in a line: its position in the line, the method reference and
 * its unqualified form.
 */
public class StackTraceElement {

	private final int fStartPosition;
	private final int fEndPosition;
	private final String fMethodReference;
	private final String fUnqualifiedMethodReference;

	/**
	 * Values are stored as given; nothing here checks that start precedes end or that the
	 * references are non null.
	 */
	public StackTraceElement(int startPosition, int endPosition, String methodReference, String unqualifiedMethodReference) {
		fStartPosition = startPosition;
		fEndPosition = endPosition;
		fMethodReference = methodReference;
		fUnqualifiedMethodReference = unqualifiedMethodReference;
	}

	public int getStartPosition() {
		return fStartPosition;
	}

	public int getEndPosition() {
		return fEndPosition;
	}

	public String getMethodReference() {
		return fMethodReference;
	}

	public String getUnqualifiedMethodReference() {
		return fUnqualifiedMethodReference;
	}
}
