// Stand-in for the host platform's logging: hands on to commons-logging.
package com.ibm.team.foundation.common.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;

public class FoundationLog {

	private final Log fLog;

	private FoundationLog(Log log) {
		fLog = log;
	}

	public static FoundationLog getLog(Class<?> clazz) {
		return new FoundationLog(LogFactory.getLog(clazz));
	}

	/** Logs a status under the log of its plug-in id. */
	public static void log(IStatus status) {
		Log log = LogFactory.getLog(status.getPlugin());
		if (status.getSeverity() == IStatus.ERROR)
			log.error(status.getMessage(), status.getException());
		else if (status.getSeverity() == IStatus.WARNING)
			log.warn(status.getMessage(), status.getException());
		else
			log.info(status.getMessage(), status.getException());
	}

	public static FoundationLog getLog(String name) {
		return new FoundationLog(LogFactory.getLog(name));
	}

	public void warn(Object message, Throwable t) {
		fLog.warn(message, t);
	}

	public void error(Object message, Throwable t) {
		fLog.error(message, t);
	}
}
