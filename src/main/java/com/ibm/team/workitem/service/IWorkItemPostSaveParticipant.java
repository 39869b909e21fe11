/*
 * Callback with a single run method that receives a save parameter wrapper and may throw
 * TeamRepositoryException.
 */
package com.ibm.team.workitem.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;

public interface IWorkItemPostSaveParticipant {

	public void run(ISaveParameter wrapper) throws TeamRepositoryException;
}
