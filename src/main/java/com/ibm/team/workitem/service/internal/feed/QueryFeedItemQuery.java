/*
 * Serves a feed of change events for the work items matched by a saved query whose item id arrives
 * in the "query" URL parameter. The outer class only supplies the cache key and wires three
 * repository services into a QueryFeedChangeEventsProvider, which does the work. That provider
 * checks the parameter and loads the query descriptor. It reruns the query sorted newest first and
 * capped at maxResults, narrowed when a since time is given to items modified shortly before it.
 * It then collects the change events of the matched work items, minus three excluded categories,
 * and wraps them in a Response titled with the query name.
 */
package com.ibm.team.workitem.service.internal.feed;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.feed.FeedBadRequestException;
import com.ibm.team.repository.service.feed.FeedItemNotFoundException;
import com.ibm.team.repository.service.feed.IFeedItemQuery;
import com.ibm.team.rtc.common.service.feed.AbstractFeedItemQuery;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.SortCriteria;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResult;
import com.ibm.team.workitem.common.query.UnboundQueryParameterException;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.Messages;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Return events based on work items that satisfy a particular query.
 * The query should be identified via url parameter
 * "query" should reference the item-id of a query descriptor, e.g.
 * http[s]://&lrm;host&rlm;/&lrm;ccm&rlm;[/service/com.ibm.team.repository.common.service.IFeedService/feed?query=suJgYyU-EeW-5N9RJPjRSw&max=10
 */
public class QueryFeedItemQuery extends AbstractFeedItemQuery implements IFeedItemQuery {
    /**
     * URL parameter holding the query descriptor's item id; it is also the only parameter name
     * handed to the cache key builder.
     */
    public final static String QUERY_PARAM = "query"; //$NON-NLS-1$

    /**
     * The token for the query has to map to one actual query. So for each query we
     * get a different cache instance
     */
    public final static String QUERY_CACHE_KEY = "queryfeed";

    /** Time in milliseconds subtracted from the since time when restricting the query */
    private static final long SINCE_BUFFER = 300000L;

    /**
     * Static so the nested provider can stamp its Response with the same key the outer class
     * returns from getCacheKey; QUERY_CACHE_KEY is the prefix and only the "query" parameter name
     * is passed as key input.
     */
    private static String getCacheKeyFor(Map<String, String[]> queryParams) {
        return getCacheKey(QUERY_CACHE_KEY, new String [] { QUERY_PARAM }, queryParams);
    }

    /**
     * The raw Map from the interface is forwarded unchecked to the typed helper.
     */
    @Override
    public String getCacheKey(@SuppressWarnings("rawtypes") Map queryParms) {
        return getCacheKeyFor(queryParms);
    }

    @Override
    protected AbstractChangeEventsProvider getChangeEventsProvider() {
        // A new provider on each call, given the query server in addition to the two services the
        // base provider takes.
        return new QueryFeedChangeEventsProvider(getQueryServer(), getServerQueryService(), getRepositoryItemService());
    }

    private IRepositoryItemService getRepositoryItemService() {
        return (IRepositoryItemService) this.getService(IRepositoryItemService.class);
    }

    private IServerQueryService getServerQueryService() {
        return (IServerQueryService) this.getService(IServerQueryService.class);
    }
    
    private IQueryServer getQueryServer() {
        return (IQueryServer) this.getService(IQueryServer.class);
    }

    /**
     * Extension of the AbstractChangeEventProvider to use a different mechanism to find 
     * the work items that changed.
     */
    public static class QueryFeedChangeEventsProvider extends AbstractChangeEventsProvider {
        /**
         * Runs the work item queries; the other two services go to the base class, which exposes
         * the fRepoService used below.
         */
        private final IQueryServer fQueryServer;
        
        public QueryFeedChangeEventsProvider(IQueryServer queryServer, IServerQueryService queryService, IRepositoryItemService repoService) {
            super(queryService, repoService);
            this.fQueryServer = queryServer;
        }

        /**
         * params maps names to value arrays; since may be null, meaning no time restriction, and
         * maxResults caps both the query hits and the change events fetched.
         */
        public Response fetchChangeEventsResponse(Map<String, String[]> params, final Timestamp since, final int maxResults)
                throws TeamRepositoryException {
            
            String[] queryParam = params.get(QUERY_PARAM);
            // Only the first value of the "query" parameter is used; whatever isValidParam rejects
            // becomes a bad-request error before any repository access.
            if(!QueryFeedItemQuery.isValidParam(queryParam)){
                throw new FeedBadRequestException(Messages.getServerString("QueryFeedItemQuery.MISSING_QUERY_PARAMETER")); //$NON-NLS-1$
            }
           
            /* we got a query parameter, try to fetch the saved query */
            IQueryDescriptor query = fetchQueryDescriptor(queryParam[0]);
            
            /* run the query */
            IQueryResult<IResult> result = getQueryResult(maxResults, since, query);
            
            /* build a list of work items */
            List<IWorkItemHandle> workitems = new ArrayList<IWorkItemHandle>();
            // Null is passed as the progress monitor; each result's item is cast to a work item
            // handle.
            while (result.hasNext(null)) {
                IResult individualResult = result.next(null); 
                workitems.add((IWorkItemHandle) individualResult.getItem());
            }
            
            /* fetch the change events for these work items */
            List<IChangeEvent> changeEvents = workitems.isEmpty() ? Collections.<IChangeEvent>emptyList() : 
                fetchChangeEvents(getFilteredCategories(), workitems, null, null, since, null, maxResults);
            
            // When the query matched nothing, fetchChangeEvents is skipped and the event list is
            // empty; the title comes from the query's name.
            return new IFeedItemQuery.Response(changeEvents, getCacheKeyFor(params), null, getFeedDocumentTitle(query.getName()));          
        }
        
        private String getFeedDocumentTitle(String queryName) {
            
            // Unnamed queries fall back to a generic title instead of binding null into the named
            // template.
            if(queryName == null){
                return Messages.getClientString("QueryFeedItemQuery.DOCUMENT_TITLE"); //$NON-NLS-1$
            }
        
            return NLS.bind(Messages.getClientString("QueryFeedItemQuery.DOCUMENT_TITLE_WITH_NAME"), queryName ); //$NON-NLS-1$ 
        }
        
        private IQueryDescriptor fetchQueryDescriptor(String queryDescriptorItemId) throws TeamRepositoryException, FeedItemNotFoundException, FeedBadRequestException{
            try{
                // A malformed id that raises IllegalArgumentException while building the handle is
                // reported as a bad request, while an id that parses but names no stored
                // descriptor surfaces as ItemNotFoundException from fetchItem and is reported as
                // not found.
                IQueryDescriptorHandle querydescrHandle = (IQueryDescriptorHandle)IQueryDescriptor.ITEM_TYPE.createItemHandle(UUID.valueOf(queryDescriptorItemId), null);
                // A full profile is fetched because the caller reads the name, project area and
                // resolved expression.
                return (IQueryDescriptor) fRepoService.fetchItem(querydescrHandle, ItemProfile.createFullProfile(IQueryDescriptor.ITEM_TYPE).getPropertiesArray());
            }catch (ItemNotFoundException ise) {
                throw new FeedItemNotFoundException(Messages.getServerString("QueryFeedItemQuery.QUERY_DOESNT_EXIST")); //$NON-NLS-1$
            } catch (IllegalArgumentException iae){
                throw new FeedBadRequestException(Messages.getServerString("QueryFeedItemQuery.QUERY_REFERENCE_HAS_WRONG_FORMAT")); //$NON-NLS-1$ 
            }
        }
        
        
        private IQueryResult<IResult>getQueryResult(int maxResults, Timestamp since, IQueryDescriptor query) throws TeamRepositoryException {
            
            // With no since time the saved query runs unchanged apart from sorting and the limit.
            if (since == null) {
                return getQueryResult(maxResults, query);
            } 
            
            /*
             * we need to get me the modified attribute here
             */
            IQueryableAttributeFactory factory = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
            // The modified attribute is resolved in the query's own project area so it can sit in
            // one expression with the saved conditions.
            IQueryableAttribute modifiedAttribute = factory.findAttribute(query.getProjectArea(), IWorkItem.MODIFIED_PROPERTY, fQueryServer.getAuditableCommon(), null);
            
            /*
             * combine original query with new expression that involve the time
             */
            Term restrictedTerm = new Term(Term.Operator.AND);
            
            // Saved conditions and a modified-date lower bound are ANDed; the bound is since minus
            // SINCE_BUFFER (300000 ms, five minutes), so a since of 12:10:00 matches items
            // modified at or after 12:05:00.
            restrictedTerm.add(QueryUtils.getConditions(query.getResolvedExpression())); // original conditions 
            
            // additional time condition
            restrictedTerm.add(new AttributeExpression(modifiedAttribute, AttributeOperation.GREATER_OR_EQUALS_PLAIN, new Timestamp(since.getTime() - SINCE_BUFFER)));
            
            
            /* sort newest on top */
            SortCriteria sortCriteria = new SortCriteria(IItem.MODIFIED_PROPERTY, false);
            // Sorting by modified date descending puts the most recently changed items first, so
            // the limit keeps the newest ones.
            Expression newexpression = QueryUtils.createSortedStatement(restrictedTerm,  new SortCriteria [] { sortCriteria });
            
            
            IQueryResult<IResult> result = fQueryServer.getExpressionResults(query.getProjectArea(), newexpression);
            // Caps the hits read through hasNext and next to maxResults.
            result.setLimit(maxResults);
            return result;
        }
        
        private IQueryResult<IResult> getQueryResult(int maxResults, IQueryDescriptor query) throws UnboundQueryParameterException{
            
            SortCriteria sortCriteria = new SortCriteria(IItem.MODIFIED_PROPERTY, false);
            // Same sort and limit as the restricted variant, applied to the saved expression as it
            // is.
            Expression expression = QueryUtils.createSortedStatement(query.getResolvedExpression(),  new SortCriteria [] { sortCriteria });
            
            IQueryResult<IResult> result = fQueryServer.getExpressionResults(query.getProjectArea(),expression);
            result.setLimit(maxResults);
            return result;
        }
        
        /**
         * Categories of change events that are left out when observing a query:
         * approval changes, messages at me and comment read markers.
         */
        private String[] getFilteredCategories() {
            // A fresh array on each call, passed to fetchChangeEvents as the categories to leave
            // out.
            return new String[]{ "com.ibm.team.feeds.approvalChange",
                                 "com.ibm.team.feeds.messagesAtMe",
                                 "com.ibm.team.workitem.trs.changes.lastRead.sentinel"};
        }
    }
}
