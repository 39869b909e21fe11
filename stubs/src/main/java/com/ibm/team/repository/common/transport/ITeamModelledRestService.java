// Stand-in for the host platform's ITeamModelledRestService: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.transport;

public interface ITeamModelledRestService {
}
