// Stand-in for the host platform's UnboundQueryParameterException: a query run with a parameter left without a value.
package com.ibm.team.workitem.common.query;

public abstract class UnboundQueryParameterException extends com.ibm.team.repository.common.TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	protected UnboundQueryParameterException(String message) {
		super(message);
	}
}
