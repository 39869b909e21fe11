// Stand-in for the host platform's AbstractMigrationEventListener: reports the progress of a long repository run to the log.
package com.ibm.team.repository.migration.internal.stats;

public abstract class AbstractMigrationEventListener {

	protected long now() {
		return System.currentTimeMillis();
	}

	protected void logInfo(String message) {
		org.apache.commons.logging.LogFactory.getLog(getClass()).info(message);
	}

	protected void logExtraInfo(String message) {
		org.apache.commons.logging.LogFactory.getLog(getClass()).debug(message);
	}
}
