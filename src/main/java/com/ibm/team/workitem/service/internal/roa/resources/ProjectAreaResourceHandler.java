/*
 * Maps project areas to resources: getResource builds a ProjectAreaResource from a request context
 * using the item and content services, and getResourceFor turns a project area handle into such a
 * resource by first building an item context under this handler's identifier. An existing
 * ProjectAreaResource is passed through unchanged, so canHandle and getResourceFor accept the same
 * two kinds of value.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class ProjectAreaResourceHandler extends AbstractResourceHandler implements IResourceHandler  {

	/**
	 * Identifier given to createItemContext so that contexts built from project area handles are
	 * tied to this handler.
	 */
	private static final String HANDLER_ID = "com.ibm.team.process.resourceHandler.project";

	@Override
	public IResource getResource(ResourceContext context) {
		return new ProjectAreaResource(context,
				(IRepositoryItemService) getService(IRepositoryItemService.class),
				(IContentService) getService(IContentService.class));
	}

	@Override
	public boolean canHandle(Object value) {
		if (value instanceof ProjectAreaResource) {
			return true;
		}
		if (value instanceof IProjectAreaHandle) {
			return true;
		}
		return false;
	}

	@Override
	public IResource getResourceFor(Object value) {
		if (value instanceof ProjectAreaResource) {
			ProjectAreaResource resource = (ProjectAreaResource)value;
			return resource;
		}
		if (value instanceof IProjectAreaHandle) {
			IProjectAreaHandle handle = (IProjectAreaHandle)value;
			ResourceContext context = createItemContext(HANDLER_ID, handle);
			return getResource(context);
		}
		return null;
	}
}
