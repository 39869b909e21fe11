package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * This interface is implemented by ICollectionResources to denote 
 * that their contained resources will share the same access 
 * control list as the prescribed context resource.  
 *
 */
public interface IAccessControlledCollectionResource {

	/**
	 * Returns the access context for this collection resource.
	 * @return the access context resource
	 * @throws TeamRepositoryException
	 * @throws BadRequestException
	 */
	public IResource getAccessContext() throws TeamRepositoryException, BadRequestException;
	
}
