// Stand-in for the host platform's IProjectAreaInitializer: a service that the process runs when a project area is initialized.
package com.ibm.team.process.service;

public interface IProjectAreaInitializer {

	void run(com.ibm.team.process.common.IProjectAreaHandle projectArea) throws com.ibm.team.repository.common.TeamRepositoryException;
}
