// Stand-in for the host platform's TeamFoundationException: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.internal.util;

public class TeamFoundationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ITeamFoundationExceptionDescriptor fDescriptor;

	public TeamFoundationException(ITeamFoundationExceptionDescriptor descriptor) {
		super(descriptor.getSummary());
		fDescriptor = descriptor;
	}

	public ITeamFoundationExceptionDescriptor getDescriptor() {
		return fDescriptor;
	}
}
