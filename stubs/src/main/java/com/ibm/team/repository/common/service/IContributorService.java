// Stand-in for the host platform's IContributorService: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IContributorService {

	IContributorHandle getContributorForURI(String uri) throws TeamRepositoryException;
}
