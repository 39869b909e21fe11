// Stand-in for the host platform's AbstractRepositoryVerifier: a repository verifier that the host runs as a service (getService answers the services it requires).
package com.ibm.team.repository.service.verifiers;

public abstract class AbstractRepositoryVerifier extends com.ibm.team.repository.service.AbstractService {
}
