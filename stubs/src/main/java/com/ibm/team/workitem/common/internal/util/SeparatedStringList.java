// Stand-in for the host platform's SeparatedStringList: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import java.util.Collection;

public class SeparatedStringList {

	public void add(String arg0) {
		}

	public Object getSeparatedString() {
		return null;
	}

	public static String toCommaSeparatedValue(Collection<?> values) {
		return values.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(",")); //$NON-NLS-1$
	}

	public static void parse(Collection<String> arg0, String arg1) {
		}
}
