/*
 * Contract for a resource made of named attributes. Callers list the attributes or fetch one by
 * identifier, then pass that attribute resource with request parameters to getChildResource to
 * reach the resource behind it. It also reports a Location and a state path.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import org.eclipse.core.runtime.IPath;

public interface ICompositeResource extends IComplexResource {

	public List<IAttributeResource> getAttributes() throws TeamRepositoryException, BadRequestException;
	
	public IAttributeResource getAttributeResource(final String identifier) throws TeamRepositoryException, BadRequestException;
	
	public IResource getChildResource(IAttributeResource ar, final RequestParameters parameters) throws TeamRepositoryException, BadRequestException;
	
	public Location getLocation() throws TeamRepositoryException, BadRequestException;
	
	public IPath getStatePath() throws TeamRepositoryException, BadRequestException ;

	
}
