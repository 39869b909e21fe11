// Stand-in for the host platform's ValidationUtils: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

public abstract class ValidationUtils {
	public static boolean isValidIdentifier(String arg0) { return false; }
}
