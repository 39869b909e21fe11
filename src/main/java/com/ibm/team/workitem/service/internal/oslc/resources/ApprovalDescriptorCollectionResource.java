/*
 * Exposes the approval descriptors of one work item as an OSLC collection, titled with the display
 * name of the approvals attribute. Each descriptor is wrapped in an ApprovalDescriptorResource
 * built from this collection's context, the work item resource and the process service. Lookup by
 * UUID skips descriptors that are not ApprovalDescriptor instances. Listing, by contrast, casts
 * every descriptor directly, so there all descriptors must be ApprovalDescriptor instances or the
 * cast throws ClassCastException. Writing is not supported, and no location is given.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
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

public class ApprovalDescriptorCollectionResource extends Resource implements ICollectionResource {

    private final IWorkItem fWorkItem;
    private final IAttribute fAttribute;
    private final WorkItemResource fWorkItemResource;
    private final IProcessServerService fProcessServerService;

    public ApprovalDescriptorCollectionResource(ResourceContext context, IAttribute attribute, IWorkItem workItem, WorkItemResource workItemResource, IProcessServerService processServerService) {
        super(context, "approvalDescriptors");
        fAttribute = attribute;
        fWorkItem = workItem;
        fProcessServerService = processServerService;
        fWorkItemResource = workItemResource;
    }

    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return fAttribute.getDisplayName();
    }
    
    /**
     * Each call builds a new wrapper, so two lookups of the same descriptor return separate
     * resource objects.
     */
    private ApprovalDescriptorResource createApprovalDescriptorResource(ApprovalDescriptor approvalDescriptor) {
    	return new ApprovalDescriptorResource(getContext(), fWorkItemResource, approvalDescriptor, fProcessServerService);
    }
    
    /**
     * Returns the first descriptor whose internal UUID string equals the argument, or null if none
     * matches. That UUID is also the child context segment each ApprovalDescriptorResource uses,
     * so a child's context and its lookup key agree.
     */
    public IResource getChildResource(String uuid) throws TeamRepositoryException, BadRequestException {
        IApprovals approvals = fWorkItem.getApprovals();
        for (Object obj : approvals.getDescriptors()) {
            if (obj instanceof ApprovalDescriptor) {
                ApprovalDescriptor approvalDescriptor = (ApprovalDescriptor) obj;
                if (uuid.equals(approvalDescriptor.getInternalId().getUuidValue())) {  
                	return createApprovalDescriptorResource(approvalDescriptor);
                }
            }
        }
        return null;
    }
    
    /**
     * The parameters are ignored and descriptors are listed in the order getDescriptors gives
     * them; a work item without descriptors yields an empty collection.
     */
    public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        List<IResource> resources = new ArrayList<IResource>();
        IApprovals approvals = fWorkItem.getApprovals();
        for (IApprovalDescriptor approvalDescriptor : approvals.getDescriptors()) {
        	IResource resource = createApprovalDescriptorResource((ApprovalDescriptor) approvalDescriptor);
            if (resource != null) {
                resources.add(resource);
            }
        }
        return new CollectionResult(resources);
    }
    
    /**
     * Descriptors cannot be created or changed here; both write operations throw
     * UnsupportedOperationException.
     */
    public IResource createResource(List<RequestParameters> parametersList, boolean isUpdate) throws TeamRepositoryException, BadRequestException {
        throw new UnsupportedOperationException();
    }
    
    public ICollectionResource update(List<RequestParameters> parametersList, boolean isUpdate) throws TeamRepositoryException, BadRequestException {
        throw new UnsupportedOperationException();
    }
    	
	/**
	 * Returning null means this collection has no location of its own.
	 */
	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		// not supported
		return null;
	}

}
