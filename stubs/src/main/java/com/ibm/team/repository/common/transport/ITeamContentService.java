// Stand-in for the host platform's ITeamContentService: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.transport;

public interface ITeamContentService {

	TeamContent get(String arg0) throws java.io.IOException, com.ibm.team.repository.common.TeamRepositoryException;
}
