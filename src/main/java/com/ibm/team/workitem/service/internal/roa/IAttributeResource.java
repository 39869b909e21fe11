/*
 * Contract for a named attribute of a composite resource, exposing its identifier, its type name
 * and whether it holds a collection.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IAttributeResource extends ICompositeResource {

	public String getIdentifier() throws TeamRepositoryException, BadRequestException;

	public String getAttributeType() throws TeamRepositoryException, BadRequestException;

	public boolean isCollection() throws TeamRepositoryException, BadRequestException;
	
}
