// Stand-in for the host platform's service registry: the failure to create or start a service contributed by an extension.
package com.ibm.team.repository.common.transport;

public class TeamServiceRegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	public TeamServiceRegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
