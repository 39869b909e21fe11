/*
 * Builds a WorkItemTypeCollectionResource for a given context, passing the work item server
 * library as its IWorkItemCommon. Both canHandle and getResourceFor refuse every value, so this
 * resource is created only through getResource(context).
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class WorkItemTypeCollectionResourceHandler extends AbstractService implements
		IResourceHandler {

	public WorkItemTypeCollectionResourceHandler() {
	}

	@Override
	public IResource getResource(ResourceContext context) {
		IWorkItemServer server= (IWorkItemServer)WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		// A new collection resource is created on every call; nothing is cached here.
		return new WorkItemTypeCollectionResource(context, server);
	}

	@Override
	public boolean canHandle(Object value) {
		// This handler never handles values passed in through a ResourceHandlerRegistry
		return false;
	}

	@Override
	public IResource getResourceFor(Object value) {
		// This handler never handles values passed in through a ResourceHandlerRegistry
		return null;
	}

}
