/*
 * Builds a ProjectAreaCollectionResource for each context, taking the auditable and query services
 * from this service's service lookup. No object maps to this handler: canHandle is always false
 * and getResourceFor always returns null.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class ProjectAreaCollectionResourceHandler extends AbstractService implements
IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		// The casts require the services found for IAuditableServer and IQueryServer to also
		// implement IAuditableCommon and IQueryCommon; otherwise a ClassCastException is thrown
		// when the resource is requested.
		return new ProjectAreaCollectionResource(context, (IAuditableCommon) getService(IAuditableServer.class), (IQueryCommon) getService(IQueryServer.class));
	}

	@Override
	public boolean canHandle(Object object) {
		return false;
	}

	@Override
	public IResource getResourceFor(Object object) {
		return null;
	}

}
