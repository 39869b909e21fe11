/*
 * Exposes a single category item and adds derived attributes beyond the stored ones: its depth,
 * its hierarchical name resolved through the work item service, and a nested collection of its
 * associated team areas. Each derived value fetches the category through findItem from
 * ItemResource; every other attribute is handled by the superclass.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.mappings.AttributeDescriptor;

public class CategoryResource extends ItemResource<ICategory> {

    private final IWorkItemCommon fWorkItemCommon;

    public CategoryResource(ResourceContext context, IWorkItemCommon workItemCommon, IRepositoryItemService itemService) {
        super(context, ICategory.ITEM_TYPE, "category", itemService); //$NON-NLS-1$
        fWorkItemCommon = workItemCommon;
    }

    protected Object getCustomValue(AttributeDescriptor attributeDescriptor)
            throws TeamRepositoryException, BadRequestException {
        if ("depth".equals(attributeDescriptor.getIdentifier())) //$NON-NLS-1$
            return findItem().getDepth();

        if ("hierarchicalName".equals(attributeDescriptor.getIdentifier())) //$NON-NLS-1$
            return fWorkItemCommon.resolveHierarchicalName(findItem(), null);

        if ("teamAreas".equals(attributeDescriptor.getIdentifier())) { //$NON-NLS-1$
            // The value returned here is already a resource, so CompositeResource.getResource
            // passes it through unchanged. The team-area collection becomes the child directly,
            // under a child context named after the attribute identifier.
            return new TeamAreaCollectionResource(getContext().createChildContext(
                    attributeDescriptor.getIdentifier()), findItem().getAssociatedTeamAreas());
        }
        return super.getCustomValue(attributeDescriptor);
    }

    /**
     * The title is the category's stored name.
     */
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return findItem().getName();
    }

}
