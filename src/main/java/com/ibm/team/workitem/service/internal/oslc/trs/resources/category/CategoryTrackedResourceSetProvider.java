/*
 * Supplies the category part of the tracked resource set. The base is an auditables collection of
 * categories built from the category query model root. The change categories name the single feed
 * category for categories, and each change event is wrapped as a CategoryChangeEventResource.
 * Service dependencies are looked up from the service registry on each call.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.category;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.query.BaseCategoryQueryModel;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IPagedResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.resources.AuditablesBaseCollection;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.ITrackedResourceSetProvider;

import java.util.Arrays;
import java.util.Collection;

public class CategoryTrackedResourceSetProvider extends AbstractService implements ITrackedResourceSetProvider {

    @Override
    public IPagedResource getBase(ResourceContext baseContext, RequestParameters parms) {
        // The item type and the "category" name fix the collection to categories, and the same
        // query model root is passed in both query-model positions.
        return new AuditablesBaseCollection<ICategory>(baseContext, ICategory.ITEM_TYPE, "category", parms, //$NON-NLS-1$
            getAuditableServer(), getQueryServer(), getContributorService(), getQueryService(), getRepositoryItemService(),
            BaseCategoryQueryModel.CategoryQueryModel.ROOT, BaseCategoryQueryModel.CategoryQueryModel.ROOT);
    }

    @Override
    public Collection<String> getChangeCategories() {
        // A single category string is listed here, and it is the same category change that
        // CategoryChangeEventResource treats as valid.
        return Arrays.asList(new String[]{"com.ibm.team.workitem.feed.categoryChange"});
    }

    @Override
    public IResource getChangeResource(IChangeEvent change) {
        // A new resource is built for each change event, with the request's repository URL and
        // freshly looked-up services.
        return new CategoryChangeEventResource(change, getRequestRepositoryURL(), getRepositoryItemService(), getQueryService(), getLicenseService());
    }

    // service getters
    private IAuditableServer getAuditableServer() {
        return getService(IAuditableServer.class);
    }

    private IQueryServer getQueryServer() {
        return getService(IQueryServer.class);
    }

    private IContributorService getContributorService() {
        return getService(IContributorService.class);
    }

    private IQueryService getQueryService() {
        return getService(IQueryService.class);
    }

    private IRepositoryItemService getRepositoryItemService() {
        return getService(IRepositoryItemService.class);
    }

    private ILicenseService getLicenseService() {
        return getService(ILicenseService.class);
    }
}
