// Stand-in for the host platform's Dates: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.internal.util;

public abstract class Dates {

	/** Compares two dates, a null date before any other. */
	public static int compareTo(java.util.Date first, java.util.Date second) {
		if (first == null)
			return second == null ? 0 : -1;
		return second == null ? 1 : first.compareTo(second);
	}
}
