/*
 * Represents one approval descriptor of a work item as an OSLC resource, backed by the descriptor
 * itself as its EMF object and placed in a child context keyed by the descriptor's UUID. Four
 * properties get special handling when child resources are resolved. The approval tasks become a
 * collection of those approvals of the work item whose descriptor equals this one, and the
 * approval type becomes its display name. The project area and the instance shape become URI
 * resources. Any other property, or one with no mapping for the request's OSLC version, falls
 * through to EMFResource.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.ProcessIdentifiers;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

public class ApprovalDescriptorResource extends EMFResource {
    
    public final static String CONTEXT_ID = "rtc_cm:approvals";
    
    /**
     * Fixed shape URI returned for the instance shape property.
     */
    public final static URI SHAPE_URI = URI.create("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/shapes/approval");
    
    private final IApprovalDescriptor fApprovalDescriptor;
    private final WorkItemResource fWorkItemResource;
    private final IProcessServerService fProcessServerService;

    public ApprovalDescriptorResource(ResourceContext resourceContext, WorkItemResource workItemResource, ApprovalDescriptor approvalDescriptor, IProcessServerService processServerService) {
        // The descriptor's internal UUID names the child context, the same key
        // ApprovalDescriptorCollectionResource matches in its lookup.
        super(resourceContext.createChildContext(approvalDescriptor.getInternalId().getUuidValue()), "approvalDescriptors");
        fApprovalDescriptor = approvalDescriptor;
        fWorkItemResource = workItemResource;
        fProcessServerService = processServerService;
    }

    @Override
    protected EObject findEObject() throws TeamRepositoryException, BadRequestException {
        // The constructor only takes an ApprovalDescriptor, and this cast expects that object to
        // also be an EObject.
        return (EObject) fApprovalDescriptor;
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return null;
    }

    @Override
    public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        
        try {
	        IAttributeDescriptor attribute = attributeResource.getDescriptor();
	        
	        // Which property an attribute maps to depends on the request's OSLC version; a null
	        // property skips every special case below.
	        Property property = attribute.getProperty(parameters.getOSLCVersion());
	        if (property != null) {
	            if (RTCIdentifiers.APPROVAL_APPROVAL_TASKS.equals(property)) {
	                // create a collection resource by extracting the approvals matching the approval descriptor
	                List<IResource> childResources = new ArrayList<IResource>();
	                // Approvals are re-read from the work item on each call. For example, of five
	                // approvals only the two whose descriptor equals this one end up in the
	                // collection.
	                IApprovals approvals = fWorkItemResource.findItem().getApprovals();
	                for (Object obj : approvals.getContents()) {
	                	// Every content entry is cast to IApproval before the Approval check, so
	                	// all contents must implement IApproval.
	                	IApproval approval = (IApproval) obj;
	                	if (fApprovalDescriptor.equals(approval.getDescriptor())) {
	                		if (obj instanceof Approval) {
	                			IResource childResource = createApprovalResource((Approval) obj, attribute);
	                			if (childResource != null) {
	                				childResources.add(childResource);
	                			}
	                		}
	                	}
	                }
	            
	                // The collection is placed in the work item resource's context rather than
	                // this descriptor's.
	                return new SimpleCollectionResource(fWorkItemResource.getContext(), null, childResources);
	            }
            
	            if (RTCIdentifiers.APPROVAL_TYPE.equals(property)) {
	                // An unknown type identifier gives null here, and this method then returns
	                // null instead of falling through to the superclass.
	                IApprovalType approvalType = WorkItemApprovals.getType(fApprovalDescriptor.getTypeIdentifier());
	                if (approvalType != null) {
	                    return getResource(attributeResource, approvalType.getDisplayName());
	                }
	                return null;
	            }
                
                if (ProcessIdentifiers.PROPERTY_PROJECT_AREA.equals(property)) {
                    // The process service gives the project area's URI as a string; if that string
                    // cannot be parsed, the handler below converts the URISyntaxException.
                    return new URIResource(new URI(fProcessServerService.getURIForProcessArea(fWorkItemResource.findItem().getProjectArea())));
                }
                
                // shape property
	            if (OSLCCoreIdentifiers.SHAPE_PROPERTY_INSTANCE_SHAPE.equals(property)) {
	            	return new URIResource(SHAPE_URI);
	            }
	        }
	        
		} catch (URISyntaxException e) {
			// Wraps the parse failure in the checked exception that this method declares.
			throw new TeamRepositoryException(e);
		}
        
        // Properties with no special handling here are resolved by EMFResource.
        return super.getChildResource(attributeResource, parameters);
    }
    
    private ApprovalResource createApprovalResource(Approval approval, IAttributeDescriptor attributeDescriptor) {
        // Approval tasks get a child context named rtc_cm:approvalTasks under the work item's
        // context, not under this descriptor's context.
        return new ApprovalResource(fWorkItemResource.getContext().createChildContext("rtc_cm:approvalTasks"), fWorkItemResource, approval, fProcessServerService);
    }
}
