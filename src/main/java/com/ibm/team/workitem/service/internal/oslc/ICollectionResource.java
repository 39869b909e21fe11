/*
 * Collection resource whose members are reached by artifact identifier or by a parameterized query
 * that returns a collection result. update and createResource take a list of parameter sets plus a
 * flag that says whether the call is a create.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public interface ICollectionResource extends IComplexResource {

	public ICollectionResource update(List<RequestParameters> parameters, boolean isCreate) throws TeamRepositoryException,
			BadRequestException;

	public IResource createResource(List<RequestParameters> parameters, boolean isCreate) throws TeamRepositoryException,
			BadRequestException;

	public IResource getChildResource(String artifactIdentifier)
			throws TeamRepositoryException, BadRequestException;

	public ICollectionResult getChildResources(RequestParameters queryParameters) throws TeamRepositoryException, BadRequestException;
	
}
