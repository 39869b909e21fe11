// Stand-in for the host platform's ProjectLinkingContext: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.server.linking;

public class ProjectLinkingContext implements com.ibm.team.calm.foundation.common.linking.IProjectLinkingContext {

	private final com.ibm.team.process.common.IProjectAreaHandle fProjectArea;

	public ProjectLinkingContext(com.ibm.team.process.common.IProjectAreaHandle projectArea, com.ibm.team.repository.service.IRepositoryItemService itemService) {
		fProjectArea = projectArea;
	}

	public com.ibm.team.process.common.IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}
}
