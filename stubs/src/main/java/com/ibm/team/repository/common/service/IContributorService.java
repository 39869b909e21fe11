// Stand-in for the host platform's IContributorService: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IContributorService {

	IContributorHandle getContributorForURI(String uri) throws TeamRepositoryException;

	IContributorHandle fetchContributorByUserId(String userId) throws TeamRepositoryException;

	/** The URI by which the contributor is published. */
	String getURIForContributor(com.ibm.team.repository.common.IContributorHandle contributor) throws TeamRepositoryException;

	/** Saves the contributor's details. */
	void setContributorDetails(com.ibm.team.repository.common.IContributor contributor, com.ibm.team.repository.common.IContributorDetails details) throws TeamRepositoryException;
}
