// Stand-in for the host platform's IProjectAreaChangeListener: a service that the process tells when project areas changed (their process specification was saved, or they were initialized).
package com.ibm.team.process.internal.service.listener;

public interface IProjectAreaChangeListener {

	void projectAreasChanged(com.ibm.team.process.common.IProjectAreaHandle[] projectAreaHandles) throws com.ibm.team.repository.common.TeamRepositoryException;
}
