/*
 * Serves a feed of change events for the work items returned by a stored work item query, named by
 * the single value of the query request parameter. getItems loads the query descriptor and runs
 * its expression through getQuery, narrowed to recently modified items when since is given. It
 * then hands the work item handles to FeedItemQueryUtil.runChangeEventsForItemsQuery and builds
 * the response. The query's name travels from getItems to getFeedDocumentTitle through
 * fCachedQueryNames, put before the title is built and removed when it is read.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.feed.FeedBadRequestException;
import com.ibm.team.repository.service.feed.FeedItemNotFoundException;
import com.ibm.team.repository.service.feed.IFeedItemQuery;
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
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResult;
import com.ibm.team.workitem.service.IQueryServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryFeedItemQuery extends AbstractService implements IFeedItemQuery {

    /**
     * getItems reads the same parameter name through the literal query rather than this constant.
     */
    public static final String QUERY_PARAM = "query";
    
    // Since work items only rise to the top of the result list when they have been modified,
    // SINCE_BUFFER is used to ensure that any work item modified since 'since' is included in the query
    private static final long SINCE_BUFFER = 5 * 60 * 1000; // maximum of 5 min ago

	/**
	 * Shared by all requests on this service and guarded by synchronizing on the map itself; keys
	 * come from getCacheKey.
	 */
	private final Map<String, String> fCachedQueryNames = new HashMap<String, String>();

	/**
	 * Key is queryfeed followed by the query id string, or null when the parameter is missing or
	 * multi-valued.
	 */
	public String getCacheKey(Map queryParms) {
        return FeedItemQueryUtil.getChacheKey("queryfeed", new String[] {QUERY_PARAM}, queryParms);
    }
    
    public Response getItems(Map queryParms, Timestamp since, int maxResults) throws TeamRepositoryException {
        String[] queryidstr = (String[])queryParms.get("query");
        // A missing or multi-valued query parameter is reported as a bad request.
        if (!FeedItemQueryUtil.checkParam(queryidstr)) {
            throw new FeedBadRequestException(Messages.getServerString("QueryFeedItemQuery.MISSING_QUERY_PARAMETER")); //$NON-NLS-1$
        }

        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        IQueryDescriptor querydescr;
        try {
            // A malformed id string makes UUID.valueOf throw IllegalArgumentException, reported
            // below as a bad request; an id with no stored descriptor becomes a not-found error.
            UUID queryid = UUID.valueOf(queryidstr[0]);
            IQueryDescriptorHandle querydescrHandle = (IQueryDescriptorHandle) IQueryDescriptor.ITEM_TYPE.createItemHandle(queryid, null);
            querydescr = (IQueryDescriptor) itemService.fetchItem(querydescrHandle,ItemProfile.createFullProfile(IQueryDescriptor.ITEM_TYPE).getPropertiesArray());
        } catch (ItemNotFoundException e) {
            throw new FeedItemNotFoundException(Messages.getServerString("QueryFeedItemQuery.QUERY_DOESNT_EXIST")); //$NON-NLS-1$
        }
        catch(IllegalArgumentException e) {
            throw new FeedBadRequestException(Messages.getServerString("QueryFeedItemQuery.QUERY_REFERENCE_HAS_WRONG_FORMAT")); //$NON-NLS-1$
        }
        
        List<IItemHandle> workitems = new ArrayList<IItemHandle>();        
        // getQuery sets the result limit to maxResults before this loop reads the work item
        // handles.
        IQueryResult<IResult> result = getQuery(maxResults, since, querydescr);
        while(result.hasNext(null)) {
            workitems.add(((IResult)result.next(null)).getItem());
        }
        
        // Cache the query name until the request for this feed is complete.
		synchronized (fCachedQueryNames) {
			// Stored before getFeedDocumentTitle runs at the end of this method, which removes it
			// again.
			fCachedQueryNames.put(getCacheKey(queryParms), querydescr.getName());
		}

        List<String> categoryFilter = Arrays.asList(new String[] {"com.ibm.team.feeds.approvalChange",
                "com.ibm.team.feeds.messagesAtMe"});

        // The exact since is passed on here, so change events are filtered without the five-minute
        // buffer used for the work item query.
        List<IChangeEvent> changeevents = FeedItemQueryUtil.runChangeEventsForItemsQuery(itemService, queryService, workitems, categoryFilter, since, maxResults);
        Response response = new Response(changeevents, getCacheKey(queryParms), null, getFeedDocumentTitle(queryParms, since));
        return response;
    }

	private String getFeedDocumentTitle(Map<String, String[]> queryParms,
			Timestamp since) {
		String queryName = null;
        
		synchronized (fCachedQueryNames) {
			// remove takes the entry out once the title is built, so the name is used by one
			// response only.
			queryName = fCachedQueryNames.remove(getCacheKey(queryParms));
		}

        // Falls back to the generic title when nothing was cached under the key.
        if (queryName == null) {
        	return Messages.getClientString("QueryFeedItemQuery.DOCUMENT_TITLE");
        } else {
        	return NLS.bind(Messages.getClientString("QueryFeedItemQuery.DOCUMENT_TITLE_WITH_NAME"), queryName, new Object[0]); //$NON-NLS-1$
        }
	}

    private IQueryResult<IResult> getQuery(int maxResults, Timestamp since,
            IQueryDescriptor querydescr) throws TeamRepositoryException {
        // Without since the stored expression is run unchanged apart from sorting.
        if (since == null) {
            return getQuery(maxResults, querydescr);
        }
        else {
            IQueryServer qryserver = (IQueryServer) getService(IQueryServer.class);
            IQueryableAttributeFactory factory = QueryableAttributes
            .getFactory(IWorkItem.ITEM_TYPE);
            // Looks up the work item modified attribute in the descriptor's project area so it can
            // be compared against the buffered since.
            IQueryableAttribute modifiedAttribute = factory.findAttribute(
                    querydescr.getProjectArea(), IWorkItem.MODIFIED_PROPERTY, qryserver
                    .getAuditableCommon(), null);        
            
            // AND-combines the stored query's conditions with modified >= since - SINCE_BUFFER,
            // narrowing the stored query to recently modified work items.
            Term restrictedTerm = new Term(Term.Operator.AND);
            
            restrictedTerm.add(QueryUtils.getConditions(querydescr.getResolvedExpression()));
            
            restrictedTerm.add(new AttributeExpression(modifiedAttribute, AttributeOperation.GREATER_OR_EQUALS_PLAIN, new Timestamp(since.getTime() - SINCE_BUFFER)));
            
            // Both branches sort on the modified property with the same criteria and run the
            // expression in the descriptor's project area with the limit set to maxResults.
            SortCriteria sortCriteria = new SortCriteria(IItem.MODIFIED_PROPERTY, false);
        
            Expression newexpression = QueryUtils.createSortedStatement(restrictedTerm, new SortCriteria[]{sortCriteria});
            
            IQueryResult<IResult> result = qryserver.getExpressionResults(querydescr.getProjectArea(), newexpression);
            result.setLimit(maxResults);
            return result;
        }
    }
    
    private IQueryResult<IResult> getQuery(int maxResults, IQueryDescriptor querydescr) throws TeamRepositoryException {
        IQueryServer qryserver = (IQueryServer) getService(IQueryServer.class);
        SortCriteria sortCriteria = new SortCriteria(IItem.MODIFIED_PROPERTY, false);
        Expression newexpression = QueryUtils.createSortedStatement(querydescr.getResolvedExpression(), new SortCriteria[]{sortCriteria});
        IQueryResult<IResult> result = qryserver.getExpressionResults(querydescr.getProjectArea(), newexpression);
        result.setLimit(maxResults);
        return result;
    }
    
}
