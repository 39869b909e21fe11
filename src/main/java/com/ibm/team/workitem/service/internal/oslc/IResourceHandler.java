package com.ibm.team.workitem.service.internal.oslc;

public interface IResourceHandler {

	//treats the trailing resource as a relative path
	//the context should indicate how much of the known
	//resource path the resource handler knows about.	
	public IResource getResource(ResourceContext context);
	
	/**
	 * Looks up the resource of the given type that wraps holder.
	 */
	public IResource getResourceFor(String type, Object holder);
	
}
