/*
 * Builds work item type resources: getResource wraps a context whose path variables name the
 * project area and type, so the type is looked up lazily on first use, while getResourceFor wraps
 * an already loaded IWorkItemType and skips that lookup.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * Handler to retrieve and create work item type resources.
 * 
 */
public class WorkItemTypeResourceHandler extends AbstractService implements IResourceHandler {

	/**
	 * {@inheritDoc}
	 */
	public IResource getResource(ResourceContext context) {
		return new WorkItemTypeResource(context, (IWorkItemCommon)getService(IWorkItemServer.class));
	}

	/**
	 * {@inheritDoc}
	 */
	public IResource getResourceFor(String type, Object value) {
		if (value instanceof IWorkItemType) {
			return WorkItemTypeResource.createResource((IWorkItemType)value, (IWorkItemCommon)getService(IWorkItemServer.class));
		}
		// Values that are not an IWorkItemType, null included, give null.
		return null;
	}
}
