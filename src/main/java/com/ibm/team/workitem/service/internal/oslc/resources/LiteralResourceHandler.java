package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * Both lookups return null, so nothing resolves through this handler.
 */
public class LiteralResourceHandler extends AbstractService implements IResourceHandler {
	
	// Literal resources are not created through this handler.
	public IResource getResource( ResourceContext context) { return null; }

	// These resources cannot be loaded directly.
	public IResource getResourceFor(String domainName, Object oslcResource) { return null; }

}
