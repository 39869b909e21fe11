// Stand-in for the host platform's IProjectConfigurationETagService: declared from the calls that the work item service makes.
package com.ibm.team.rtc.common.service.projectarea;

import com.ibm.team.process.common.IProjectAreaHandle;

public interface IProjectConfigurationETagService {

	void projectAreasChanged(IProjectAreaHandle[] arg0);

	com.ibm.team.repository.common.UUID getETag(IProjectAreaHandle projectArea) throws com.ibm.team.repository.common.TeamRepositoryException;
}
