/*
 * Complex resource built from attribute resources. It can be updated from request parameters,
 * lists its attributes, and resolves a child either by attribute resource or by property using the
 * query parameters. It also supplies a reference title and reports whether the response to a query
 * is paged.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public interface ICompositeResource extends IComplexResource {

	public ICompositeResource update(RequestParameters requestParameters, boolean b)
			throws TeamRepositoryException, BadRequestException;

	public List<IAttributeResource> getAttributes()
			throws TeamRepositoryException, BadRequestException;
	
	public IResource getChildResource(IAttributeResource resource, RequestParameters queryParameters) throws TeamRepositoryException, BadRequestException;
	
	public IResource getChildResource(Property prop, RequestParameters queryParameters) throws TeamRepositoryException, BadRequestException;

	public String getReferenceTitle();
	
	public boolean hasPagedResponse(RequestParameters queryParameters) throws TeamRepositoryException, BadRequestException;

}
