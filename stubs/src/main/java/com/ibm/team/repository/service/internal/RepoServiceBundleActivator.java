// Stand-in for the host platform's repository service bundle: knows when the server started.
package com.ibm.team.repository.service.internal;

public class RepoServiceBundleActivator {

	private static final long START_TIME = System.currentTimeMillis();

	/** When the server (this process) started, in milliseconds. */
	public static long getStartTime() {
		return START_TIME;
	}
}
