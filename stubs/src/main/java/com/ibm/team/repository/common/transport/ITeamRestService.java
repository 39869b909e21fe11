// Stand-in for the host platform's transport: marks a service interface whose methods the host serves
// over HTTP, GET name calling get<Name>(Parms<Name>), POST post<Name>, PUT put<Name>, DELETE delete<Name>.
package com.ibm.team.repository.common.transport;

public interface ITeamRestService {
}
