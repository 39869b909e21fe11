/*
 * Builds a representation of a resource for a given request.
 */
package com.ibm.team.workitem.service.internal.roa;

public interface IRepresentationHandler {

	public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request);
	
}
