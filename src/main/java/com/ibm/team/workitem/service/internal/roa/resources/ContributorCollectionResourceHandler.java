/*
 * Builds query-backed contributor collection resources from a request context, supplying the
 * auditable and query server services. It never converts values: canHandle is always false and
 * getResourceFor always returns null, so the registry cannot map any value to such a collection
 * through this handler.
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

public class ContributorCollectionResourceHandler extends AbstractService
		implements IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		return new ContributorCollectionResource(context,
				(IAuditableCommon) getService(IAuditableServer.class),
				(IQueryCommon) getService(IQueryServer.class)
				);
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
