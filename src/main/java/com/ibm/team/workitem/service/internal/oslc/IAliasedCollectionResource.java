/*
 * Collection resource that can name another resource acting as its alias.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IAliasedCollectionResource {

	public IResource getAlias() throws TeamRepositoryException, BadRequestException;
	
}
