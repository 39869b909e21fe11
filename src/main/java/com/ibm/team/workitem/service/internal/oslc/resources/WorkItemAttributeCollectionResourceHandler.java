/*
 * Builds a work item attribute collection resource for each request context, looking up the work
 * item, auditable, query and contributor services from the service framework at that moment and
 * handing them to the resource. Lookups of a resource for an existing item are not supported:
 * getResourceFor returns null for any handler id and item.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class WorkItemAttributeCollectionResourceHandler extends AbstractService implements IResourceHandler {

	public IResource getResource(ResourceContext context) {
		return new WorkItemAttributeCollectionResource(context, getWorkItemServer(), getAuditableServer(), getQueryServer(), getContributorService());
	}

	public IResource getResourceFor(String handlerId, Object item) {
		return null;
	}

	private IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer)getService(IWorkItemServer.class);
	}
	
	private IAuditableServer getAuditableServer() {
		return (IAuditableServer)getService(IAuditableServer.class);
	}

	private IQueryServer getQueryServer() {
		return (IQueryServer)getService(IQueryServer.class);
	}
	
	private IContributorService getContributorService() {
		return (IContributorService)getService(IContributorService.class);
	}

}
