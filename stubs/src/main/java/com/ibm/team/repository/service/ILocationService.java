// Stand-in for the host platform's ILocationService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import com.ibm.team.repository.common.IItem;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.IItemHandle;

public interface ILocationService {

	IItemHandle resolveItemHandle(Location arg0) throws TeamRepositoryException;

	/** The item that the location names, with the given properties fetched. */
	IItem resolveItem(Location location, String[] properties) throws TeamRepositoryException;
}
