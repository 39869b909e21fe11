// Stand-in for the host platform's IRepositoryInitializerContext: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

public interface IRepositoryInitializerContext {
}
