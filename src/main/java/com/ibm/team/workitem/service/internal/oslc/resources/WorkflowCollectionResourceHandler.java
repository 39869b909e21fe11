package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * Handler to retrieve and create an ICollectionResource instance for work flow resources.
 * 
 */
public class WorkflowCollectionResourceHandler extends AbstractService implements IResourceHandler {

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceHandler#getResource(com.ibm.team.workitem.service.internal.oslc.ResourceContext)
	 */
	public IResource getResource(ResourceContext context) {
		IWorkItemServer workItemServer = (IWorkItemServer)getService(IWorkItemServer.class);
		IProcessServerService processServerService = getProcessServerService();
		// Both the work item server and the process server service are handed to the collection
		// when it is created.
		return WorkflowCollectionResource.createResource(context, workItemServer, processServerService);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceHandler#getResourceFor(java.lang.String, java.lang.Object)
	 */
	public IResource getResourceFor(String type, Object value) {
		// No value maps to a workflow collection, so lookup by value always yields null and such a
		// resource is only reachable through its path context.
		return null;
	}

	/**
	 * Retrieves the IProcessServerService instance.
	 * @return IProcessServerService The process server service.
	 */
	private IProcessServerService getProcessServerService(){
		// The service is looked up on each call rather than kept in a field.
		return (IProcessServerService)getService(IProcessServerService.class);
	}
}
