package com.ibm.team.fulltext.jdt.internal;

import java.util.Collection;

/**
 * Finds the stack trace elements in one line of text.
 */
public interface IStackTraceDetector {

	/**
	 * Each match carries its start and end position within the given line.
	 */
	public Collection<StackTraceElement> getMatches(String line);
}
