/*
 * Serves one page-able set of work items drawn from a stored query, for the paged auditables base
 * class. Each call to queryItems first tries to reuse earlier results by the token given in the
 * request. If no token is given, or the token yields nothing, it runs the query again. The results
 * it returns carry no size cap of their own, so the base class handles all paging.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;

/**
 * Internal class used to access a provider for Results collections
 */
public class QueryResultCollectionProvider extends AbstractPagedAuditablesProvider {

    /**
     * Query service used both to look up results by token and to run the query.
     */
    private final IQueryServer fQueryServer;
    /**
     * Query run when the request has no usable result token.
     */
    private final IQueryDescriptor fQuery;

    /**
     * The resource type and parameters go to the base class unchanged; this class keeps only the
     * server and query it needs later in queryItems.
     */
    protected QueryResultCollectionProvider(String resourceType, RequestParameters parameters, IQueryServer queryServer, IQueryDescriptor query) throws TeamRepositoryException, BadRequestException {
        super(resourceType, parameters);
        fQueryServer = queryServer;
        fQuery = query;
    }

    @Override
    protected IQueryResult<IResolvedResult<IAuditable>> queryItems(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
    
        // Stays null unless the token lookup below finds something, which is what makes the query
        // run as a fallback.
        IQueryResult<IResolvedResult<IAuditable>> results = null;
        UUID token = getToken(parameters);
        
        // Items are resolved with the full work item profile, whichever branch below supplies
        // them.
        final ItemProfile<IAuditable> FULL_PROFILE = ItemProfile.createFullProfile(IWorkItem.ITEM_TYPE, true);
        
        if (token != null)
            results = fQueryServer.getResolvedResultsByToken(token, FULL_PROFILE);
        
        // Covers two cases: the request had no token, or the token lookup returned null. For
        // example, a token whose results are no longer held comes back null here, and the query
        // runs again from scratch.
        if (results == null)
            results =  fQueryServer.getResolvedQueryResults(fQuery, FULL_PROFILE);
            
        // Lifts the result limit to the largest int, so the only limit on the results comes from
        // the paging in the base class.
        results.setLimit(Integer.MAX_VALUE);
    
        return results;
    }
    
    public UUID getToken(RequestParameters parameters) {
        
        // With no result token parameter the method returns null. Otherwise the parameter value is
        // parsed with UUID.valueOf.
        IRequestParameter tokenParameter = parameters.getParameter(RTCIdentifiers.PARAM_RESULT_TOKEN);
        UUID token = tokenParameter != null ? UUID.valueOf(tokenParameter.getValue()) : null;
        
        return token;
    }	
}
