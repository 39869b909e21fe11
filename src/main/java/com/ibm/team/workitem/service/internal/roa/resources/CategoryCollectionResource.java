/*
 * Configures the generic item collection for categories, with the category item type, the
 * "category" resource type and a localized title, and passes on the auditable and query services.
 * Querying and creation come from ItemCollectionResource.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class CategoryCollectionResource extends ItemCollectionResource {

    public CategoryCollectionResource(ResourceContext context,
            IAuditableCommon auditableCommon, IQueryCommon queryCommon) {
        super(context, ICategory.ITEM_TYPE, "category", Messages.getClientString("CategoryCollectionResource.TITLE_CATEGORIES"), auditableCommon, queryCommon); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Delegates unchanged to ItemCollectionResource, passing the store flag straight through.
     */
    public IResource createResource(RequestParameters parameters, boolean store)
            throws TeamRepositoryException, BadRequestException {
        return super.createResource(parameters, store);
    }
    
}
