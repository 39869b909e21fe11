/*
 * Contract that adds a human-readable title to a resource.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IComplexResource extends IResource {

	public String getTitle() throws TeamRepositoryException, BadRequestException;
	
}
