// Stand-in for the host platform's ILocalProjectLink: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.linking;

public interface ILocalProjectLink {

	/** The URL of the project area's services document. */
	String getTargetServicesUrl();

	/** The name of the linked project area. */
	String getLabel();
}
