/*
 * Registers the attachment collection resource with the OSLC framework, looking up the work item,
 * auditable, query and contributor services on each request and passing them in. It builds the
 * collection without a work item, so listing takes the inherited item collection path.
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

public class AttachmentCollectionResourceHandler extends AbstractService implements IResourceHandler {

	public IResource getResource(ResourceContext context) {
		// The work item server is passed where the work item common interface is expected.
		return new AttachmentCollectionResource(context, getWorkItemServer(), getAuditableServer(), getQueryServer(), getContributorService());
	}

	/**
	 * No resource is produced from a value, whatever its type.
	 */
	public IResource getResourceFor(String type, Object value) {
		return null;
	}

	private IWorkItemServer getWorkItemServer() {
		return getService(IWorkItemServer.class);
	}

	private IAuditableServer getAuditableServer() {
		return getService(IAuditableServer.class);
	}

	private IQueryServer getQueryServer() {
		return getService(IQueryServer.class);
	}

	private IContributorService getContributorService() {
		return getService(IContributorService.class);
	}
}
