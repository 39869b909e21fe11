/*
 * Exposes one link end point of a work item as a collection of references, reading from and
 * writing to the IWorkItemReferences held by the parent WorkItemResource. getReferences filters
 * the parent's references down to this resource's end point. modifyReferences adds the created
 * references under that end point and removes the removed ones, saving the parent work item only
 * when store is true. createItemReference turns work items and attachments into work item link
 * references and hands every other item kind to the superclass.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IConfigurationManagementProcessService;
import com.ibm.team.workitem.common.internal.oslc.mappings.LinkAttributeDescriptor;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.util.Collection;

public class WorkItemLinkCollectionResource extends LinkCollectionResource<WorkItemResource> {

	public WorkItemLinkCollectionResource(ResourceContext context,
			WorkItemResource parent, LinkAttributeDescriptor attributeDescriptor, IConfigurationManagementProcessService configProcessService) {
		super(context, parent, attributeDescriptor, configProcessService);
	}
	
	@Override
	protected Collection<IReference> getReferences() throws TeamRepositoryException, BadRequestException {
		IWorkItemReferences references = getParent().getWorkItemReferences();
		return references.getReferences(getEndPoint());
	}
	
	protected IItemHandle resolveHandleFromLocation(Location location) throws TeamRepositoryException {
		return getParent().getWorkItemServer().getAuditableServer().resolveHandleFromLocation(location);
	}
	
	@Override
	protected void modifyReferences(Collection<IReference> created, Collection<IReference> removed, boolean store) throws TeamRepositoryException, BadRequestException {
		
		// The end point is read once, so every created reference is added under the same link end.
		IEndPointDescriptor endPoint = getEndPoint();
		
		// Update the work item references
		IWorkItemReferences workItemReferences = getParent().getWorkItemReferences();
		// Either collection may be null, and a null collection is simply skipped.
		if (created != null) {
			for (IReference reference : created) {
				workItemReferences.add(endPoint, reference);
			}
		}
		if (removed != null) {
			for (IReference reference : removed) {
				// Removal is keyed by the reference alone, with no end point.
				workItemReferences.remove(reference);
			}
		}
		
		// Save the parent work item
		if (store) {
			// Without store, the changes stay only on the parent's references until something
			// later saves the parent.
			getParent().save();
		}
	}
	
	/**
	 * Creates a link reference. Overridden from parent class to provide linking to work items
	 * and attachments.
	 * @param item the item we want to reference
	 * @param endPointId to the end point id
	 * @return the reference
	 */
	protected IReference createItemReference(IItemHandle item, String endPointId) {
		if (item instanceof IWorkItem) {
			return WorkItemLinkTypes.createWorkItemReference((IWorkItem) item);
		} else if (item instanceof IAttachment) {
			return WorkItemLinkTypes.createAttachmentReference((IAttachment) item);
		}
		// Any other item type goes to the superclass, the only branch that uses endPointId.
		return super.createItemReference(item, endPointId);
	}

}
