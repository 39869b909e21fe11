// Stand-in for the host platform's LocalRepositoryCommand: an offline repository tool command run
// on the server's database from the command line. The host hands it its database (the item store:
// whether it exists, whether a server is serving it); login signs in where the database exists;
// parameters and services are those handed in, the log goes to the console, as the command line's.
package com.ibm.team.repotools.commands.local;

import java.util.HashMap;
import java.util.Map;

public abstract class LocalRepositoryCommand {

	private final Map<String, String> fParameters = new HashMap<String, String>();
	private final Map<Class<?>, Object> fServices = new HashMap<Class<?>, Object>();
	private boolean fDatabaseExists;
	private boolean fServerRunning;

	protected abstract int execute() throws Exception;

	/** Runs the command; its return code, 0 on success. */
	public int run() throws Exception {
		return execute();
	}

	public void setParameter(String name, String value) {
		fParameters.put(name, value);
	}

	protected String getParameter(String name) {
		return fParameters.get(name);
	}

	public void setService(Class<?> type, Object service) {
		fServices.put(type, service);
	}

	/** The service of that interface, or null where none is available. */
	protected Object getService(Class<?> type) {
		return fServices.get(type);
	}

	/** Called by the host: whether the command's database exists and whether a server is serving it. */
	public void setDatabase(boolean exists, boolean serverRunning) {
		fDatabaseExists = exists;
		fServerRunning = serverRunning;
	}

	protected void setDoNotStartServerOnVersionMismatchError() {
	}

	protected boolean isServerRunning() {
		return fServerRunning;
	}

	protected boolean databaseExists() {
		return fDatabaseExists;
	}

	protected void logDatabaseDoesNotExistMessage() {
		logError("The database does not exist."); //$NON-NLS-1$
	}

	protected boolean login() {
		return fDatabaseExists;
	}

	protected void logout() {
	}

	protected boolean validateInstalledComponents() {
		return true;
	}

	protected void logError(String message) {
		System.err.println(message);
	}

	protected void logInfo(String message) {
		System.out.println(message);
	}

	protected void logExtraInfo(String message) {
		System.out.println(message);
	}

	protected void logExtraInfo(String message, Throwable exception) {
		logExtraInfo(message);
		if (exception != null)
			exception.printStackTrace(System.out);
	}
}
