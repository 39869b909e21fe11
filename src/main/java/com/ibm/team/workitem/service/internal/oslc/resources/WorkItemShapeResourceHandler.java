/*
 * Registry handler that builds WorkItemShapeResource objects from a raw resource context, from a
 * work item when the requested type is "resourceShape", or from something naming a work item type
 * when the requested type is "workItem". The process and work item services are fetched from this
 * service on each call. For "workItem" requests it accepts an IWorkItemType, a
 * WorkItemTypeResource or a project area handle, which stands for its default type. It returns
 * null when no type can be found.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceShapeHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class WorkItemShapeResourceHandler extends AbstractService implements IResourceShapeHandler {

	public IResource getResource(ResourceContext resourceContext) {
		return new WorkItemShapeResource(resourceContext, 
				(IProcessServerService) getService(IProcessServerService.class),
				(IWorkItemServer) getService(IWorkItemServer.class)); 
	}
	
	public String getHandledResourceType() {
		return "workItem"; //$NON-NLS-1$
	}

	public IResource getResourceFor(String resourceType, Object obj) {
		// Instance shapes need a full IWorkItem; any other object under "resourceShape" matches
		// neither branch and yields null.
		if ("resourceShape".equals(resourceType) && obj instanceof IWorkItem) { //$NON-NLS-1$
			return WorkItemShapeResource.createWorkItemShapeResource((IWorkItem) obj, 
					                                                 (IProcessServerService) getService(IProcessServerService.class),
					                                                 (IWorkItemServer) getService(IWorkItemServer.class));
		} else if (this.getHandledResourceType().equals(resourceType)) {
			IWorkItemType workItemType = null;
			if (obj instanceof IWorkItemType) {
				workItemType = (IWorkItemType) obj;
			}
			try {
				if (obj instanceof WorkItemTypeResource) {
					workItemType = ((WorkItemTypeResource) obj).findWorkItemType();
				} 
				if (obj instanceof IProjectAreaHandle) {
					// For a project area, the shape is that of its default work item type; a null
					// default leaves no type.
					WorkItemTypeResource workItemTypeResource = WorkItemTypeResource.getDefaultWorkItemTypeResource(
							                                               (IProjectAreaHandle) obj,
							                                               (IWorkItemServer) getService(IWorkItemServer.class));
					if (workItemTypeResource != null) {
						workItemType = workItemTypeResource.findWorkItemType();
					}
				}
			} catch (Exception e) {
				// Lookup failures are logged and swallowed, leaving workItemType null, so the
				// method returns null instead of throwing.
				WorkItemServicePlugin.getDefault().log(Messages.getServerString("WorkItemShapeResourceHandler.ERROR_FINDING_WORKITEM_TYPE"), e); //$NON-NLS-1$
			}
			// This reaches the type-shape factory below, which binds project area UUID and type
			// id.
			if (workItemType != null) {
				return getResourceFor(workItemType);
			}
		}
		return null;
	}
    
	private IResource getResourceFor(IWorkItemType workItemType) { 
		return WorkItemShapeResource.createWorkItemShapeResource(workItemType, 
				                                                 (IProcessServerService) getService(IProcessServerService.class),
				                                                 (IWorkItemServer) getService(IWorkItemServer.class));
	}

}
