/*
 * Creates EnumerationResource instances for a request context, backed by the work item server
 * library obtained through this service, and recognizes existing EnumerationResource objects as
 * resources.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class EnumerationResourceHandler extends AbstractService implements IResourceHandler {

	public IResource getResource(ResourceContext context) {
		IWorkItemServer server= (IWorkItemServer)WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		return new EnumerationResource(context, server);
	}

	public boolean canHandle(Object handlee) {
		return handlee instanceof EnumerationResource;
	}

	public IResource getResourceFor(Object handlee) {
		// An EnumerationResource is already a resource, so it is returned as is. Any other object
		// yields null, which matches what canHandle accepts.
		if (handlee instanceof EnumerationResource) {
			final EnumerationResource resource= (EnumerationResource)handlee;
			return resource;
		}
		return null;
	}

}
