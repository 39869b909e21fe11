/*
 * Builds work item type resources for the resource layer. getResource creates one from a path
 * context and leaves the type to be looked up later. canHandle and getResourceFor accept either an
 * existing type resource, returned as is, or a type object, wrapped using the request's repository
 * URL.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class WorkItemTypeResourceHandler extends AbstractResourceHandler implements IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		return new WorkItemTypeResource(context, (IWorkItemCommon) getService(IWorkItemServer.class));
	}

	@Override
	public boolean canHandle(Object value) {
		return (value instanceof IWorkItemType || value instanceof WorkItemTypeResource);
	}

	@Override
	public IResource getResourceFor(Object value) {
		if (value instanceof WorkItemTypeResource)
			return (WorkItemTypeResource) value;
		if (value instanceof IWorkItemType)
			return WorkItemTypeResource.createResource(getRequestRepositoryURL(), (IWorkItemType) value,
					(IWorkItemCommon) getService(IWorkItemServer.class));
		// Reached only for values that canHandle rejects.
		return null;
	}
}
