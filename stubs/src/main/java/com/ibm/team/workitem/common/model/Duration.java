// Stand-in for the host platform's Duration: a work item duration in milliseconds; -1 is unset, other negatives invalid.
package com.ibm.team.workitem.common.model;

public class Duration {

	public static final Duration UNSPECIFIED = new Duration(-1);

	public static final Duration INVALID = new Duration(-2);

	private final long fMilliseconds;

	public Duration(long milliseconds) {
		fMilliseconds = milliseconds;
	}

	/** A duration of -1 stands for an unset value. */
	public boolean isSpecified() {
		return fMilliseconds != -1;
	}

	/** A negative duration other than -1 is invalid. */
	public boolean isValid() {
		return fMilliseconds >= 0 || fMilliseconds == -1;
	}

	public long longValue() {
		return fMilliseconds;
	}
}
