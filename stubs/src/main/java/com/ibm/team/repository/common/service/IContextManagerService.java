// Stand-in for the host platform's IContextManagerService: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.service;

public interface IContextManagerService {

	/** Whether the signed-in contributor may see items of the access context of that id. */
	boolean isUserInContext(com.ibm.team.repository.common.UUID contextId) throws com.ibm.team.repository.common.TeamRepositoryException;
}
