/*
 * Service that creates attribute resources for the OSLC layer and builds the resource contexts
 * that address them. A bare context yields a resource that resolves everything from its path
 * variables. An attribute object yields a resource holding it directly, and an attribute handle
 * yields a context-backed resource. createContext picks one of three addressing forms: plain item
 * addressing, addressing under a work item type in a project area for new work items, or
 * addressing under an existing work item by id. The variable name constants are shared with
 * WorkItemAttributeResource, which reads the same variables back.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.util.HashMap;
import java.util.Map;

/**
 * Attribute resource handler.
 */
public class WorkItemAttributeResourceHandler extends AbstractService implements IResourceHandler {

	private static final String ATTRIBUTE_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.attribute"; //$NON-NLS-1$
	
	/**
	 * Registry ids of the path templates used when an attribute is addressed through a work item
	 * type or a work item instance.
	 */
	private static final String WORKITEM_INSTANCE_ATTRIBUTE_HANDLER_ID = "com.ibm.team.workitem.instance.attribute.resourceHandler"; //$NON-NLS-1$
	private static final String WORKITEM_TYPE_ATTRIBUTE_HANDLER_ID = "com.ibm.team.workitem.type.attribute.resourceHandler"; //$NON-NLS-1$

	/**
	 * Path variable names. They must match the variables in the registered templates, because bind
	 * fills them here and WorkItemAttributeResource reads them back with getPathVariable.
	 */
	static final String VAR_ATTRIBUTE_ID = "id"; //$NON-NLS-1$
	static final String VAR_WORKITEM_ID = "workitemId"; //$NON-NLS-1$
	static final String VAR_WORKITEM_TYPE_ID = "typeId"; //$NON-NLS-1$
	static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$

	@Override
	public IResource getResource(ResourceContext context) {
		return new WorkItemAttributeResource(context, getWorkItemServer(),getRepositoryItemService());
	}

	@Override
	public IResource getResourceFor(String id, Object data) {
		if (data instanceof IAttribute) {
			IAttribute attr = (IAttribute) data;
			// The work item resource is passed as null, and the context has no work item
			// variables, so the resource's own lookup for it finds nothing.
			return new WorkItemAttributeResource(createContext(attr, null), attr, null, getWorkItemServer(), getRepositoryItemService());
		}
		if (data instanceof IAttributeHandle) {
				// Only a context is built from the handle; the resource itself starts with a null
				// item.
				return getResource(createContext((IAttributeHandle)data, null));
		}	
		// Any other data, including null, yields null.
		return null;
	}

	private WorkItemServer getWorkItemServer() {
		// The cast assumes the registered work item server library is the internal WorkItemServer
		// that the resources take.
		return (WorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
	}

	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	public static ResourceContext createContext(IAttributeHandle attributeHandle, IWorkItem wi) {
		// Without a work item, the attribute is addressed as a plain repository item.
		if (wi == null) {
			return ResourceUtils.createItemContext(WorkItemAttributeResourceHandler.ATTRIBUTE_HANDLER_ID, attributeHandle);
		}
		// we need resource context using the workitemtype of the provided wi.
		Map<String, String> base = new HashMap<String, String>();
		base.put(VAR_ATTRIBUTE_ID, attributeHandle.getItemId().getUuidValue());
		// A new work item is addressed by project area and type id, which
		// WorkItemAttributeResource uses to build a work item of that type. A saved one is
		// addressed by its numeric id, which it loads; for work item 42, workitemId is bound to
		// "42".
		if (wi.isNewItem()) {
			VariablePath path = ResourceHandlerRegistry.getInstance().getPath(WORKITEM_TYPE_ATTRIBUTE_HANDLER_ID);
			base.put(VAR_PROJECT_AREA_ID, wi.getProjectArea().getItemId().getUuidValue());
			base.put(VAR_WORKITEM_TYPE_ID, wi.getWorkItemType());
			return new ResourceContext(path.bind(base), path.getVariablePath());
		} 
		VariablePath path = ResourceHandlerRegistry.getInstance().getPath(WORKITEM_INSTANCE_ATTRIBUTE_HANDLER_ID);
		base.put(VAR_WORKITEM_ID, Integer.toString(wi.getId()));
		return new ResourceContext(path.bind(base), path.getVariablePath());
	}
}
