// Stand-in for the host platform's IRepositoryInitializerContext: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

public interface IRepositoryInitializerContext {

	/** Stores a new auditable under the given fixed item id while the repository is initialized. */
	void addNewAuditable(com.ibm.team.repository.common.model.Auditable auditable, com.ibm.team.repository.common.UUID itemId) throws com.ibm.team.repository.common.TeamRepositoryException;
}
