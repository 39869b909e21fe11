/*
 * Resource handler that builds a new filter collection resource for each resource context, wiring
 * in the work item server library and the query service.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class CALMFilterResourceHandler extends AbstractService implements IResourceHandler {

	public IResource getResource(ResourceContext context) {
		IWorkItemServer workItemServer = (IWorkItemServer)WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		IQueryServer queryServer = (IQueryServer)getService(IQueryServer.class);
		return new CALMFilterCollectionResource(context, workItemServer, queryServer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceHandler#getResourceFor(java.lang.String, java.lang.Object)
	 */
	public IResource getResourceFor(String type, Object value) {
		// Objects are not mapped back to a filter collection; this always returns null.
		return null;
	}

}
