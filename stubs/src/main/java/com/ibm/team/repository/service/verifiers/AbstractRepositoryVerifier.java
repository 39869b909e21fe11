// Stand-in for the host platform's AbstractRepositoryVerifier: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.verifiers;

public abstract class AbstractRepositoryVerifier {
}
