/*
 * Exposes one approval of a work item as an OSLC resource whose attribute values are resolved on
 * demand. The constructor keys a child context on the approval's UUID and keeps the approval, the
 * owning work item resource and the process service. getChildResource answers a few properties
 * itself: approval state, project area, a title for LQE clients, and instance shape. Every other
 * property, and a title requested by any other client, goes to EMFResource, which reads the
 * approval through findEObject.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.JazzIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.ProcessIdentifiers;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

public class ApprovalResource extends EMFResource {
	public static final String CONTEXT_ID = "rtc_cm:approvalTasks"; //$NON-NLS-1$
	public static final URI SHAPE_URI = URI.create("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/shapes/approvaltask"); //$NON-NLS-1$
	private final IApproval fApproval;
	private final IProcessServerService fProcessServerService;
	private final WorkItemResource fWorkItemResource;

	public ApprovalResource(ResourceContext context, WorkItemResource workItemResource, Approval approval, IProcessServerService processServerService) {
		// Keying the child context on the approval's UUID gives each approval its own path under
		// the work item's context.
		super(context.createChildContext(approval.getInternalId().getUuidValue()), "approvals"); //$NON-NLS-1$
		fApproval = approval;
		fProcessServerService = processServerService;
		fWorkItemResource = workItemResource;
	}

	protected EObject findEObject() throws TeamRepositoryException, BadRequestException {
		return (EObject) fApproval;
	}

	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	/**
	 * Returns true as soon as any user-agent parameter equals "LQE/1.0" exactly; a missing
	 * parameter list or no matching value gives false.
	 */
	protected boolean isLQERequest(RequestParameters params) {
		List<IRequestParameter> clientTypeParams = params.getParameters(JazzIdentifiers.USER_AGENT);
		if (clientTypeParams != null) {
			Iterator iterator = clientTypeParams.iterator();

			while (iterator.hasNext()) {
				IRequestParameter clientTypeParam = (IRequestParameter) iterator.next();
				if ("LQE/1.0".equals(clientTypeParam.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {

		try {
			IAttributeDescriptor attribute = attributeResource.getDescriptor();
			// The property depends on the request's OSLC version, so one descriptor can map to
			// different properties; a null property skips every special case and goes straight to
			// the superclass.
			Property property = attribute.getProperty(parameters.getOSLCVersion());
			if (property != null) {
				if (RTCIdentifiers.APPROVAL_TASK_STATE.equals(property)) {
					// The stored state identifier is resolved through WorkItemApprovals; an
					// unknown identifier returns null here rather than falling through to the
					// superclass.
					IApprovalState state = WorkItemApprovals.getState(fApproval.getStateIdentifier());
					if (state != null) {
						return getResource(attributeResource, state.getDisplayName());
					} else {
						return null;
					}
				} else if (ProcessIdentifiers.PROPERTY_PROJECT_AREA.equals(property)) {
					// The project area comes from the owning work item, not from the approval, and
					// the process service turns it into a URI string; a malformed string raises
					// URISyntaxException, handled below.
					return new URIResource(new URI(fProcessServerService.getURIForProcessArea(fWorkItemResource.findItem().getProjectArea())));
				} else if (DublinCoreIdentifiers.TITLE.equals(property)) {
					// Only LQE clients get a generated title, the work item's id bound into a
					// localized message; other clients, or a work item that cannot be found, fall
					// through to the superclass.
					if (isLQERequest(parameters)) {
						IWorkItem workItem = fWorkItemResource.findItem();
						if (workItem != null) {
							String title = NLS.bind(Messages.getClientString("ApprovalTaskResource.TITLE"), workItem.getId()); //$NON-NLS-1$
							return getResource(attributeResource, title);
						}
					}
				} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_INSTANCE_SHAPE.equals(property)) {
					return new URIResource(SHAPE_URI);
				}

			}
		} catch (URISyntaxException e) {
			// Wrapping keeps the method within its declared exception types.
			throw new TeamRepositoryException(e);
		}

		return super.getChildResource(attributeResource, parameters);
	}
}
