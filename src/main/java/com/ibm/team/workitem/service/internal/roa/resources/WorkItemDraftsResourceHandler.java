/*
 * Creates a WorkItemDraftResource for a request context, passing a null work item so that the
 * draft is identified by the id in the context path. The work item server library, repository item
 * service and first client locale are passed along as well. canHandle is always false and
 * getResourceFor returns null, so this handler claims no objects.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

import java.util.Locale;

public class WorkItemDraftsResourceHandler extends AbstractService implements IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		IWorkItemServer workItemServer = (IWorkItemServer)WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		// nextElement throws NoSuchElementException when there is no client locale, and any
		// locales after the first are ignored.
		return new WorkItemDraftResource(context, null, workItemServer, repositoryItemService, (Locale)getClientLocales().nextElement());
	}

	@Override
	public boolean canHandle(Object object) {
		return false;
	}

	@Override
	public IResource getResourceFor(Object element) {
		return null;
	}

}
