/*
 * Builds the repository root resource from a request context, looking up the item service and the
 * auditable server on each call; the auditable server serves as the IAuditableCommon the resource
 * uses to find the current user. It only builds from a context, since canHandle and getResourceFor
 * reject every value.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class RepositoryRootResourceHandler extends AbstractService implements IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);

		return new RepositoryRootResource(context, repositoryItemService, auditableServer);
	}

	@Override
	public boolean canHandle(Object value) {
		// values are never resolved to the root resource
		return false;
	}

	@Override
	public IResource getResourceFor(Object value) {
		// values are never resolved to the root resource
		return null;
	}
}
