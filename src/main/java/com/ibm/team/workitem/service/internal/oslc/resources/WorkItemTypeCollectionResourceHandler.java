/*
 * Builds work item type collection resources in two ways: getResource wraps a context whose path
 * already holds the project area id, while getResourceFor binds that path from a project area
 * handle. Both pass the work item server as the IWorkItemCommon that the resource later queries
 * for types and project area state.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * A handler to create/find work item type collection resources.
 * 
 */
public class WorkItemTypeCollectionResourceHandler extends AbstractService implements IResourceHandler {

	/**
	 * {@inheritDoc}
	 */
	public IResource getResource(ResourceContext context) {
		return new WorkItemTypeCollectionResource(context, (IWorkItemCommon)getService(IWorkItemServer.class));
	}

	/**
	 * {@inheritDoc}
	 */
	public IResource getResourceFor(String type, Object value) {
		if (value instanceof IProjectAreaHandle) {
			return WorkItemTypeCollectionResource.createWorkItemTypeCollectionResource(
							(IProjectAreaHandle)value,
							(IWorkItemCommon)getService(IWorkItemServer.class));
		}
		// Any other value, null included, gives null.
		return null;
	}
}
