/*
 * Callback with a single run method that receives a work item handle and may throw
 * TeamRepositoryException.
 */
package com.ibm.team.workitem.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

public interface IWorkItemPostDeleteParticipant {

	public void run(IWorkItemHandle workItem) throws TeamRepositoryException;
}
