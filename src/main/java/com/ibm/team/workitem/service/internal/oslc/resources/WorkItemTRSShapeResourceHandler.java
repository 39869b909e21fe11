/*
 * Creates TRS work item shapes. getResource builds a WorkItemTRSShapeResource for the given
 * context and passes in this service's process and work item services. getHandledResourceType
 * reports "workItem", and looking up a shape by item is not supported.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceShapeHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * Handler for work item shapes.
 * 
 */
public class WorkItemTRSShapeResourceHandler extends AbstractService implements IResourceShapeHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		return new WorkItemTRSShapeResource(context,
				getService(IProcessServerService.class),
				getService(IWorkItemServer.class));
	}

	@Override
	public String getHandledResourceType() {
		return "workItem"; //$NON-NLS-1$
	}

	@Override
	public IResource getResourceFor(String type, Object value) {
		throw new UnsupportedOperationException();
	}
}
