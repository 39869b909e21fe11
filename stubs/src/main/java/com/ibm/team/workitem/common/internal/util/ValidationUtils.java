// Stand-in for the host platform's ValidationUtils: checks that a text is a valid attribute identifier.
package com.ibm.team.workitem.common.internal.util;

public abstract class ValidationUtils {
	/** Whether the text can serve as an attribute identifier: a letter or '_' first, then letters, digits, '_', '-' or '.'. */
	public static boolean isValidIdentifier(String arg0) {
		if (arg0 == null || arg0.isEmpty() || !(Character.isLetter(arg0.charAt(0)) || arg0.charAt(0) == '_'))
			return false;
		for (int i = 1; i < arg0.length(); i++) {
			char c = arg0.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.')
				return false;
		}
		return true;
	}
}
