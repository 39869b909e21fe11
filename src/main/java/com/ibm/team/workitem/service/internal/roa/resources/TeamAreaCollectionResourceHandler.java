/*
 * Creates the team area collection resource for a request context, supplying the auditable and
 * query servers so the collection lists team areas through those services rather than from a fixed
 * list. It only builds from a context, since canHandle and getResourceFor reject every value.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class TeamAreaCollectionResourceHandler extends AbstractService implements IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
		IQueryServer queryServer = (IQueryServer)getService(IQueryServer.class);

		return new TeamAreaCollectionResource(context, auditableServer, queryServer);
	}

	@Override
	public boolean canHandle(Object value) {
		// we don't resolve to collection resource
		return false;
	}

	@Override
	public IResource getResourceFor(Object value) {
		// we don't resolve to collection resource
		return null;
	}
}
