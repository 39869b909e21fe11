/*
 * Exposes the work items matched by one stored query as a paged OSLC collection named after that
 * query. Before a request reaches the shared collection code in ItemCollectionResource,
 * getParameter adjusts a copy of its parameters. It drops paging state when the collection sits
 * under a query collection, and adds a default page size of 100 under the page-size key for the
 * request's OSLC version. The base class then asks getQueryResultProvider for a provider, and each
 * call creates a new QueryResultCollectionProvider bound to the same query and query server.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.RequestCache;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.URLParameter;

/**
 * Class used to describe resources for query result collections.
 */
public class QueryResultCollectionResource extends ItemCollectionResource {
    /**
     * Query whose results form this collection; its name also serves as the collection's title
     * passed to the base class.
     */
    private final IQueryDescriptor fQuery;
    private final IQueryServer fQueryServer;
    /**
     * OSLC version fixed at construction; it decides which page-size parameter key the defaults
     * use.
     */
    private final Version fOSLCVersion;
    
    public QueryResultCollectionResource(Version oslcVersion, ResourceContext context, IQueryDescriptor query, IAuditableServer server, IQueryServer queryServer, IContributorService contributorService) {
        // The query name is handed to the base class as the collection's name. The work item type
        // and "workItem" tie the collection's members to work items.
        super(
                context, IWorkItem.ITEM_TYPE, "workItem", query.getName(), server, queryServer, contributorService);
       
        fOSLCVersion = oslcVersion;
        fQuery = query;
        fQueryServer = queryServer;
    }

    @Override
    public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        // Every child request goes through getParameter first, so the base class only ever sees
        // the adjusted copy.
        return super.getChildResources(getParameter(parameters));
    }
    
    @Override
    protected IPagedResourcesProvider getQueryResultProvider(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {

        // A new provider is built on each call, carrying the already adjusted parameters.
        return new QueryResultCollectionProvider("workItem", parameters, fQueryServer, fQuery);
    }
    
    private RequestParameters getParameter(RequestParameters parameters) {
        
        // Works on a copy so that removing or adding parameters never changes the caller's
        // RequestParameters.
        RequestParameters params = parameters.copy();

        // If there is a parent with type QueryCollection we need to ignore the parameters
        if (RequestCache.getCache().hasParent(QueryCollectionResource.class)) {
            // Under a query collection parent, a start index or result token belongs to the outer
            // request. Removing both makes this collection start at its first page and run its own
            // query, not reuse the outer token.
            params.removeParameter(RTCIdentifiers.PARAM_START_INDEX);
            params.removeParameter(RTCIdentifiers.PARAM_RESULT_TOKEN);
        }
        
        final Property pageSizeParam = getPageSizeParam();
        // A page size the client gave is kept. Only a missing one is filled in. For example, an
        // OSLC Core 2.0 request without a page size gets OSLCCoreIdentifiers.PARAM_PAGE_SIZE set
        // to "100".
        if (!params.hasParameter(pageSizeParam)) {
            params.addParameter(pageSizeParam, new URLParameter(Integer.toString(100)));
        }

        return params;
    }
    
    /**
     * @return the PARAM_PAGE_SIZE constant that corresponds to the OSLC version we are dealing with
     */
    private Property getPageSizeParam() {

        final Property pageSizeParameter;
        // Only an exact match with OSLC Core 2.0 selects the core key. Any other version, null
        // included, gets the older OSLCIdentifiers key.
        if (OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(fOSLCVersion)) {
            pageSizeParameter = OSLCCoreIdentifiers.PARAM_PAGE_SIZE;
        } else {
            pageSizeParameter = OSLCIdentifiers.PARAM_PAGE_SIZE;
        }
        
        return pageSizeParameter;
    }
}
