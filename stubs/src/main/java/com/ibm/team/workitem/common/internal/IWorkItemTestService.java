// Stand-in for the host platform's IWorkItemTestService: the test support service that the work item service implements (indexing switch, waiting for its tasks, deletes).
package com.ibm.team.workitem.common.internal;

public interface IWorkItemTestService {

	/** Whether saves index work items for the full-text search. */
	boolean canIndex();

	/** Waits for the pending post-save and post-delete tasks. */
	void joinServerJob() throws com.ibm.team.repository.common.TeamRepositoryException;

	Object[] echo(Object[] payload) throws com.ibm.team.repository.common.TeamRepositoryException;

	int getUpdateReadPermissionTaskCount() throws com.ibm.team.repository.common.TeamRepositoryException;

	void deleteItem(com.ibm.team.repository.common.IItemHandle item) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** Deletes the work items, then waits for the tasks their deletion started. */
	com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO[] deleteWorkItemsAndWait(com.ibm.team.workitem.common.model.IWorkItemHandle[] workItems) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** Turns full-text indexing of saved work items off (administrators only). */
	void stopIndex() throws com.ibm.team.repository.common.PermissionDeniedException;

	void startIndex() throws com.ibm.team.repository.common.PermissionDeniedException;
}
