// Stand-in for the host platform's StringUtils: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.util;

import java.util.List;

public abstract class StringUtils {

	/** The strings one after the other, the separator between each two. */
	public static String join(List<String> arg0, String arg1) {
		return String.join(arg1, arg0);
	}
}
