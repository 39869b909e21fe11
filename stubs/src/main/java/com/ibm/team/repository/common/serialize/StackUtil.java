// Stand-in for the host platform's StackUtil: whether stack traces may go to clients, and a one-line form of an exception.
package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.common.TeamRepositoryException;
import org.apache.commons.logging.Log;

public abstract class StackUtil {

	/** Stack traces are sent to clients unless the system property says otherwise. */
	public static boolean shouldAvoidSerializingExceptions() {
		return Boolean.getBoolean("com.ibm.team.repository.avoidSerializingExceptions"); //$NON-NLS-1$
	}

	/** Logs the exception with its stack and answers its class and message only. */
	public static String formatNoStackTrace(TeamRepositoryException e, Log log, String message) {
		if (log != null) {
			log.error(message != null ? message : e.getMessage(), e);
		}
		return e.getClass().getName() + ": " + e.getMessage(); //$NON-NLS-1$
	}
}
