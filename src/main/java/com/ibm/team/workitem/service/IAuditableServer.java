package com.ibm.team.workitem.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.IAuditableCommon;

/**
 * Server-side view of IAuditableCommon, adding access to the current request's repository, peer
 * services, server libraries and the owning service.
 */
public interface IAuditableServer extends IAuditableCommon {

	/**
	 * Gets the repository URI for the currently executing request.
	 * 
	 * @return the repository URI for the request
	 */
	public String getRequestRepositoryURI();
	
	/**
	 * Get the interface for a peer service within the same service group as this service.
     * 
	 * @param key the service interface
	 * @return the service
	 */
	public <T> T getService(Class<T> key);

	/**
     * Get a library that is implemented by a service.
     * @param key the library to obtain
     * @see WorkItemServerLibraries
     * @return The library
     */
    public Object getServerLibrary(Class key);
    
	/**
	 * @return the service that provided this IAuditableServer implementation
	 */
	public AbstractService getParentService();
	
	/**
	 * Resolves an item handle from a Location.
	 * 
	 * @param location the Location to resolve
	 * @return the resolved IItemHandle
	 */
	public IItemHandle resolveHandleFromLocation(Location location) throws TeamRepositoryException;
}
