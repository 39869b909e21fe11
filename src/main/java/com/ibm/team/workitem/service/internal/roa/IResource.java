/*
 * Contract for an addressable resource: each of the four HTTP-style verbs takes a request and
 * returns a representation, and the resource reports its type and path.
 */
package com.ibm.team.workitem.service.internal.roa;

import org.eclipse.core.runtime.IPath;

public interface IResource {

	public IResourceRepresentation get(IResourceRequest resourceRequest);
	
	public IResourceRepresentation post(IResourceRequest resourceRequest);
	
	public IResourceRepresentation put(IResourceRequest resourceRequest);

	public IResourceRepresentation delete(IResourceRequest resourceRequest);

	public String getType();
	
	public IPath getPath();
	
}
