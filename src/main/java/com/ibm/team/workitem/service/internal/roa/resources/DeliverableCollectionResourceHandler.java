/*
 * Builds deliverable collection resources from a request context, passing the auditable server as
 * the completion service along with the query server. canHandle is always false and getResourceFor
 * always returns null, so the registry cannot map any value to such a collection through this
 * handler.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class DeliverableCollectionResourceHandler extends AbstractService
		implements IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		IAuditableServer completionService = (IAuditableServer) getService(IAuditableServer.class);
		IQueryServer queryService = (IQueryServer) getService(IQueryServer.class);
		return new DeliverableCollectionResource(context, completionService, queryService);
	}
	
	@Override
	public boolean canHandle(Object value) {
		return false;
	}

	@Override
	public IResource getResourceFor(Object value) {
		return null;
	}

}
