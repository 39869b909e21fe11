// Stand-in for the host platform's work item connector API: the failure of a data connector request.
package com.ibm.team.workitem.api.common.connectors;

public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
