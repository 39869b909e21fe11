/*
 * Resolves work item attributes to resources. canHandle accepts either an existing
 * WorkItemAttributeResource or an IAttribute. getResourceFor returns the existing resource
 * unchanged, or builds an item context under HANDLER_ID and creates a new resource for it. Any
 * other value gives null.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class WorkItemAttributeResourceHandler extends AbstractResourceHandler implements IResourceHandler {
	private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.attribute"; //$NON-NLS-1$

	@Override
	public IResource getResource(ResourceContext context) {
		// The work item server comes from WorkItemServerLibraries for this handler, while the item
		// service comes from getService.
		IWorkItemServer server = (IWorkItemServer)WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		return new WorkItemAttributeResource(context, server, itemService);
	}

	public boolean canHandle(Object value) {
		if (value instanceof WorkItemAttributeResource || value instanceof IAttribute) {
			return true;
		}
		return false;
	}

	public IResource getResourceFor(Object value) {
		if (value instanceof WorkItemAttributeResource) {
			WorkItemAttributeResource resource = (WorkItemAttributeResource)value;
			return resource;
		} else if (value instanceof IAttribute) {
			// The item context ties the attribute to this handler's identifier. getResource then
			// builds the resource from that context alone.
			ResourceContext context = createItemContext(HANDLER_ID, (IAttribute) value);
			return getResource(context);
		}
		return null;
	}

}
