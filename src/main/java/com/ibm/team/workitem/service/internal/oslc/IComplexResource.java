/*
 * Resource that also has a title and a repository location, either of which can fail with
 * repository or request errors.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IComplexResource extends IResource {

	public String getTitle() throws TeamRepositoryException, BadRequestException;
	
	public Location getLocation() throws TeamRepositoryException, BadRequestException;

}
