// Stand-in for the host platform's ITeamFoundationExceptionDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.internal.util;

public interface ITeamFoundationExceptionDescriptor {

	String getSummary();
}
