// Stand-in for the host platform's NLS: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.common;

public abstract class NLS {

	/** The message with {0}, {1}, ... replaced by the bindings. */
	public static String bind(String message, Object[] bindings) {
		return org.eclipse.osgi.util.NLS.bind(message, bindings);
	}
}
