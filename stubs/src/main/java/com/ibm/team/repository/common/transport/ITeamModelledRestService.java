// Stand-in for the host platform's ITeamModelledRestService: a REST service whose answers are modelled DTOs; served like any REST service.
package com.ibm.team.repository.common.transport;

public interface ITeamModelledRestService extends ITeamRestService {
}
