// Stand-in for the host platform's ILocationService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;

import com.ibm.team.repository.common.IItem;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.IItemHandle;

public interface ILocationService {

	IItemHandle resolveItemHandle(Location arg0);

	/** The item that the location names. */
	IItem resolveItem(Location location, IProgressMonitor monitor) throws TeamRepositoryException;
}
