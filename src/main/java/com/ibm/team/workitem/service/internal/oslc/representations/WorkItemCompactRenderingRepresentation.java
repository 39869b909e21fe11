/*
 * Work-item compact rendering: its nested Handler service builds one per request from the server
 * label provider, the work item server and the request's repository URL. The overrides supply
 * fixed preview sizes and decide whether a work item is resolved from the state group of its
 * current workflow state.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.foundation.service.IFoundationServerService;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;

public class WorkItemCompactRenderingRepresentation extends
		CompactRenderingRepresentation {

	/**
	 * Used only by isResolved to look up the work item's workflow.
	 */
	private final IWorkItemServer fWorkItemServer;
	
	public static final class Handler extends AbstractService implements
			IRepresentationHandler {
		
		@Override
		public IResourceRepresentation createResourceRepresentation(
				IResource resource, IResourceRequest request, ContentType contentType) {
			
			// Both services are looked up again on every request, not cached in the handler.
			IServerLabelProvider labelProvider = ((IFoundationServerService)getService(IFoundationServerService.class)).getServerLabelProvider();
			IWorkItemServer server = getService(IWorkItemServer.class);
			return new WorkItemCompactRenderingRepresentation(resource, request, getRequestRepositoryURL(), labelProvider, server);
		}	
	}
	
	public WorkItemCompactRenderingRepresentation(IResource resource,
			IResourceRequest request, String baseURL,
			IServerLabelProvider labelProvider,
			IWorkItemServer workItemServer) {
		super(resource, request, baseURL, labelProvider);
		fWorkItemServer = workItemServer;
	}

	@Override
	protected boolean isResolved(IAuditable item) throws TeamRepositoryException {
		if(item instanceof IWorkItem) {
			IWorkItem workItem = (IWorkItem)item;
			// When no workflow info is found, the check below returns false and the work item
			// counts as unresolved.
			IWorkflowInfo workflowInfo = fWorkItemServer.findWorkflowInfo(workItem, null);
			// state group 2 denotes a resolved state
			return workflowInfo != null && workflowInfo.getStateGroup(workItem.getState2()) == 2;
		}
		
		// Items that are not work items are never shown as resolved.
		return false;
	}

	/**
	 * Fixed sizes: the small preview is 600 by 350, the large one is 600 by 500, and both start at
	 * a height of 125.
	 */
	@Override
	protected int getPreferredWidthForSmallPreview() {
		return 600;
	}

	@Override
	protected int getPreferredHeightForSmallPreview() {
		return 350;
	}

	@Override
	protected int getPreferredWidthForLargePreview() {
		return 600;
	}

	@Override
	protected int getPreferredHeightForLargePreview() {
		return 500;
	}
	
	@Override
	protected int getInitialHeightForPreview() {
		return 125;
	}
}
