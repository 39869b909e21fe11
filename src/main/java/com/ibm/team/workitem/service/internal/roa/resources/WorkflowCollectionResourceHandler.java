/*
 * Serves workflow collection resources reached by path only. canHandle is always false and
 * getResourceFor returns null, so this handler never turns objects into resources.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class WorkflowCollectionResourceHandler extends AbstractService implements IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
		// Construction is left to the resource's factory, which receives the work item server.
		return WorkflowCollectionResource.createResource(context, workItemServer);
	}

	@Override
	public boolean canHandle(Object value) {
		return false;
	}

	@Override
	public IResource getResourceFor(Object value) {
		return null;
	}
}
