/*
 * Collection of category items with a localized title. It adds nothing beyond the item type, type
 * name and title it passes to ItemCollectionResource.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class CategoryCollectionResource extends ItemCollectionResource {


	public CategoryCollectionResource(ResourceContext context, IAuditableServer auditableServer, IQueryServer queryServer, IContributorService contributorService) {
		super(context, ICategory.ITEM_TYPE, "category", Messages.getClientString("CategoryCollectionResource.TITLE_CATEGORIES"), auditableServer, queryServer, contributorService); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
