// Stand-in for the host platform's IllegalFormatException: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.template.xml;

public class IllegalFormatException extends com.ibm.team.repository.common.TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public IllegalFormatException(String message) {
		super(message);
	}
}
