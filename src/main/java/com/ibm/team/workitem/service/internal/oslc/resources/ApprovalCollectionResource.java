/*
 * Exposes the approvals of one work item as an OSLC collection, titled with the display name of
 * the approvals attribute. Lookup by UUID and listing both walk the work item's approval contents,
 * skip entries that are not Approval instances, and wrap each remaining approval in an
 * ApprovalResource. Every child shares this resource's context, the parent work item resource and
 * the process service. Creating or updating approvals through the collection is not supported, and
 * no location is given for it.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.util.ArrayList;
import java.util.List;

public class ApprovalCollectionResource extends Resource implements ICollectionResource {

    private final IWorkItem fWorkItem;
    private final IAttribute fAttribute;
    private final WorkItemResource fWorkItemResource;
    private final IProcessServerService fProcessServerService;

    public ApprovalCollectionResource(ResourceContext context, IAttribute attribute, IWorkItem workItem, WorkItemResource workItemResource, IProcessServerService processServerService) {
        super(context, "approvals");
        fAttribute = attribute;
        fWorkItem = workItem;
        fWorkItemResource = workItemResource;
        fProcessServerService = processServerService;
    }

    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return fAttribute.getDisplayName();
    }

    /**
     * Linear scan that compares the UUID string of each approval's internal id and returns the
     * first match, or null if nothing matches. A null uuid fails once the first Approval is
     * reached, because equals is called on it.
     */
    public IResource getChildResource(String uuid) throws TeamRepositoryException, BadRequestException {
        IApprovals approvals = fWorkItem.getApprovals();
        for (Object obj : approvals.getContents()) {
            if (obj instanceof Approval) {
                Approval approval = (Approval) obj;
                if (uuid.equals(approval.getInternalId().getUuidValue())) {                    
                    return createApprovalResource(approval);
                }
            }
        }
        return null;
    }
    
    /**
     * The request parameters are not read; every Approval in the contents becomes a child, in
     * content order, so an empty approval list gives an empty collection.
     */
    public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        List<IResource> resources = new ArrayList<IResource>();
        IApprovals approvals = fWorkItem.getApprovals();
        for (Object obj : approvals.getContents()) {
            if (obj instanceof Approval) {
                Approval approval = (Approval) obj;
                IResource resource = createApprovalResource(approval);
                if (resource != null) {
                    resources.add(resource);
                }
            }
        }
        return new CollectionResult(resources);
    }

	/**
	 * All children share this resource's context, so a child's context is derived from the
	 * collection's context.
	 */
	private ApprovalResource createApprovalResource(Approval approval) {
		return new ApprovalResource(getContext(), fWorkItemResource, approval, fProcessServerService);
	}
	
	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		// not supported
		return null;
	}
    
    /**
     * Approvals cannot be created or changed through this collection; both write operations throw
     * UnsupportedOperationException.
     */
    public IResource createResource(List<RequestParameters> parametersList, boolean isUpdate) throws TeamRepositoryException, BadRequestException {
        throw new UnsupportedOperationException();
    }
    
    public ICollectionResource update(List<RequestParameters> parametersList, boolean isUpdate) throws TeamRepositoryException, BadRequestException {
        throw new UnsupportedOperationException();
    }

}
