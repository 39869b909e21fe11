// Stand-in for the host platform's LineDelimiter: declared from the calls that the work item service makes.
package com.ibm.team.repository.common;

public abstract class LineDelimiter {

	public static final Object LINE_DELIMITER_NONE = null;
}
