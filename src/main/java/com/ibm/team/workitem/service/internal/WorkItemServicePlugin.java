package com.ibm.team.workitem.service.internal;

import com.ibm.team.foundation.common.util.FoundationLog;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * Plug-in class for the Work Item Server Service
 */
public class WorkItemServicePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.team.workitem.service"; //$NON-NLS-1$

	//The shared instance.
	private static WorkItemServicePlugin fgDefault;

	/**
	 * The constructor.
	 */
	public WorkItemServicePlugin() {
		// The last instance constructed becomes the shared instance returned by getDefault.
		fgDefault = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null once stopping has begun.
		fgDefault = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static WorkItemServicePlugin getDefault() {
		return fgDefault;
	}
	
	/**
	 * Log the given status object.
	 */
	public void log(IStatus status) {
		// Delegates to FoundationLog rather than this plug-in's own log.
		FoundationLog.log(status);
	}
	
	/**
	 * Log the throwable as an error to the status log.
	 */
	public void log(String message, Throwable x) {
		// Errors are logged with plug-in specific code 4 under PLUGIN_ID.
		log(new Status(IStatus.ERROR, PLUGIN_ID, 4, message, x));
	}
	
	/**
	 * Log the message as an error to the status log.
	 */
	public void log(String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, 4, message, null));
	}
}
