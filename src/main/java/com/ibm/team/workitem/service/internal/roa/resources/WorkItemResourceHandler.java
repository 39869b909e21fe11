/*
 * Creates WorkItemResource objects for the resource registry. Each one is wired with the work item
 * server library, the repository item service and the first client locale. Values it accepts are
 * work item handles, loaded work items, and existing WorkItemResource objects, which are returned
 * unchanged.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

import java.util.Locale;

public class WorkItemResourceHandler extends AbstractResourceHandler implements IResourceHandler {

	private static final String HANDLER_ID= "com.ibm.team.workitem.resourceHandler.workitem";

	@Override
	public IResource getResource(ResourceContext context) {
		return getResource(context, null);
	}
	
	/**
	 * workItem stays null when only a context or handle is known. The locale is the first element
	 * of the client locales enumeration.
	 */
	private IResource getResource(ResourceContext context, IWorkItem workItem) {
		IWorkItemServer server= (IWorkItemServer)WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);
		return new WorkItemResource(context, workItem, server, itemService, (Locale)getClientLocales().nextElement());
	}

	@Override
	public boolean canHandle(Object value) {
		if (value instanceof IWorkItemHandle || value instanceof WorkItemResource) {
			return true;
		}
		
		return false;
	}

	@Override
	public IResource getResourceFor(Object value) {
		if (value instanceof WorkItemResource) {
			WorkItemResource resource= (WorkItemResource)value;
			return resource;
		}
		// A loaded work item is checked before the plain handle case, so the loaded item is passed
		// into the resource instead of null.
		if (value instanceof IWorkItem) {
			IWorkItem workItem= (IWorkItem)value;
			ResourceContext context= createItemContext(HANDLER_ID, workItem);
			return getResource(context, workItem);
		}
		if (value instanceof IWorkItemHandle) {
			ResourceContext context= createItemContext(HANDLER_ID, (IWorkItemHandle)value);
			// For a bare handle, only the context built from it is passed on; the work item itself
			// is left null.
			return getResource(context);
		}
		return null;
	}
	
}
