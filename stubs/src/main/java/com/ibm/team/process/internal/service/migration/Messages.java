// Stand-in for the host platform's process messages: the text of a message key of the process component.
package com.ibm.team.process.internal.service.migration;

public abstract class Messages {

	private static final java.util.Map<String, String> MESSAGES = java.util.Collections.singletonMap("ProcessSpecificationStore.ERROR_ON_MODEL_PARSING", "The process specification does not parse at line {0}, column {1}: {2}"); //$NON-NLS-1$ //$NON-NLS-2$

	public static String getString(String key) {
		String message = MESSAGES.get(key);
		return message != null ? message : '!' + key + '!';
	}
}
