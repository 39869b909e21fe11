// Stand-in for the host platform's IProjectLinkingContext: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.linking;

public interface IProjectLinkingContext {

	com.ibm.team.process.common.IProjectAreaHandle getProjectArea();

	/** The project links of the project area that are in use; none in this host. */
	default java.util.List<com.ibm.team.process.common.IProjectLink> getActiveProjectLinks() {
		return java.util.Collections.emptyList();
	}
}
