// Stand-in for the host platform's IContextManagerService: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.service;

public interface IContextManagerService {

	/** Whether the signed-in contributor may see items of the access context of that id. */
	boolean isUserInContext(com.ibm.team.repository.common.UUID contextId) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** Whether read access is limited by access contexts at all. */
	boolean isReadPermissionEnabled() throws com.ibm.team.repository.common.TeamRepositoryException;

	/** Whether everybody may read items of the access context of that id. */
	boolean isPublic(com.ibm.team.repository.common.UUID contextId) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The contributors who may read items of the access context of that id. */
	com.ibm.team.repository.common.IContributorHandle[] fetchMembersInContext(com.ibm.team.repository.common.UUID contextId) throws com.ibm.team.repository.common.TeamRepositoryException;
}
