/*
 * Builds a WorkItemCollectionResource for a request context, fetching the work item server library
 * and the query server service on each call. canHandle is always false and getResourceFor returns
 * null, so this handler serves only lookups by context and never maps an object to a resource.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class WorkItemCollectionResourceHandler extends AbstractService implements IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		IWorkItemServer workItemServer = (IWorkItemServer)WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		IQueryServer queryServer = (IQueryServer)getService(IQueryServer.class);
		return new WorkItemCollectionResource(context, workItemServer, queryServer);
	}

	@Override
	public boolean canHandle(Object object) {
		return false;
	}

	@Override
	public IResource getResourceFor(Object element) {
		return null;
	}

}
