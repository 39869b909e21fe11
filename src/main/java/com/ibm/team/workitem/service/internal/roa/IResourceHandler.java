/*
 * Contract for a pluggable resource producer, working from a ResourceContext or from any object it
 * reports it can handle.
 */
package com.ibm.team.workitem.service.internal.roa;

public interface IResourceHandler {

	public IResource getResource(final ResourceContext resourceContext);
	
	public boolean canHandle(final Object context);
	
	public IResource getResourceFor(Object context);
	
}
