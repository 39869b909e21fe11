/*
 * Supplies the work item specifics for the generic UI preview defined by UIPreviewRepresentation.
 * The nested Handler builds each instance from the request repository URL, the server label
 * provider and the work item server. isResolved marks a work item as resolved when its workflow
 * places its current state in state group 2. The remaining overrides return fixed CSS sizes for
 * the small and large previews and for the preview's initial height.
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

public class WorkItemUIPreviewRepresentation extends UIPreviewRepresentation {

	public static final class Handler extends AbstractService implements IRepresentationHandler {
		@Override
		public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType) {
			IFoundationServerService foundationService = getService(IFoundationServerService.class);
			IServerLabelProvider serverLabelProvider = foundationService.getServerLabelProvider();
			IWorkItemServer workItemServer = getService(IWorkItemServer.class);
			return new WorkItemUIPreviewRepresentation(resource, request, getRequestRepositoryURL(), serverLabelProvider, workItemServer);
		}		
	}

	private final IWorkItemServer fWorkItemServer;

	public WorkItemUIPreviewRepresentation(IResource resource, IResourceRequest request, String baseURL, IServerLabelProvider labelProvider, 
			IWorkItemServer workItemServer) {
		super(resource, request, baseURL, labelProvider);
		fWorkItemServer= workItemServer;
	}

	@Override
	protected boolean isResolved(IAuditable item) throws TeamRepositoryException {
		if (item instanceof IWorkItem) {
			IWorkItem workItem= (IWorkItem) item;
			IWorkflowInfo info = fWorkItemServer.findWorkflowInfo(workItem, null);
			// resolved means the state belongs to the closed state group (2)
			return (info == null || info.getStateGroup(workItem.getState2()) != 2) ? false : true;
		}
		return false;
	}

	@Override
	protected String getPreferredWidthForSmallPreview() {
		return "38em";
	}

	@Override
	protected String getPreferredHeightForSmallPreview() {
		return "22em";
	}

	@Override
	protected String getPreferredWidthForLargePreview() {
		return "38em";
	}

	@Override
	protected String getPreferredHeightForLargePreview() {
		return "32em";
	}

	@Override
	protected String getInitialHeightForPreview() {
		return "125px";
	}

}
