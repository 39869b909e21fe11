// Stand-in for the host platform's IProjectConfiguration: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

public interface IProjectConfiguration {

	void clearCaches() throws com.ibm.team.repository.common.TeamRepositoryException;

	void synchronize() throws com.ibm.team.repository.common.TeamRepositoryException;

	void initialize() throws com.ibm.team.repository.common.TeamRepositoryException;
}
