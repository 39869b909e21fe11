/*
 * Handler that gives each context a new attribute collection resource, supplying the work item
 * server and the query server as IQueryCommon. It never claims item values: canHandle returns
 * false and getResourceFor returns null.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class WorkItemAttributeCollectionResourceHandler extends AbstractService implements IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		return new WorkItemAttributeCollectionResource(context, (IWorkItemServer)getService(IWorkItemServer.class), (IQueryCommon)getService(IQueryServer.class));
	}

	public boolean canHandle(Object value) {
		return false;
	}

	public IResource getResourceFor(Object value) {
		return null;
	}

}
