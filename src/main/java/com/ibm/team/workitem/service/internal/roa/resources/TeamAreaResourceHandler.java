/*
 * Maps team areas to resources: a team area handle gets an item context under this handler's
 * identifier and a new TeamAreaResource backed by the item service, while an existing
 * TeamAreaResource is returned as is. canHandle accepts exactly these two kinds of value, and
 * getResourceFor answers null for anything else.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class TeamAreaResourceHandler extends AbstractResourceHandler implements IResourceHandler {

	/**
	 * Tags the contexts that createItemContext builds from team area handles.
	 */
	private static final String HANDLER_ID = "com.ibm.team.process.resourceHandler.teamarea";

	@Override
	public IResource getResource(ResourceContext context) {
		return new TeamAreaResource(context,
				(IRepositoryItemService) getService(IRepositoryItemService.class));
	}

	@Override
	public boolean canHandle(Object value) {
		if (value instanceof TeamAreaResource) {
			return true;
		}
		if (value instanceof ITeamAreaHandle) {
			return true;
		}
		return false;
	}

	@Override
	public IResource getResourceFor(Object value) {
		if (value instanceof TeamAreaResource) {
			TeamAreaResource resource = (TeamAreaResource)value;
			return resource;
		}
		if (value instanceof ITeamAreaHandle) {
			ITeamAreaHandle handle = (ITeamAreaHandle)value;
			ResourceContext context = createItemContext(HANDLER_ID, handle);
			return getResource(context);
		}
		return null;
	}
}
