/*
 * Contract for a resource holding child items, which can be looked up one at a time by identifier
 * or listed with request parameters.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public interface ICollectionResource extends IComplexResource {

	public IResource getChildResource(String itemIdentifier) throws TeamRepositoryException, BadRequestException;
	
	public List<IResource> getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException;
	
}
