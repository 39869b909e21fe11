/*
 * Serves an activity-stream feed by querying change events directly rather than through a work
 * item query. The URL parameters and since time become a predicate on a ChangeEventQuery capped at
 * maxResults. The matching change events are fetched in batches, optionally narrowed by an
 * attribute matcher, and returned with a fixed title. Parameters that cannot form a predicate
 * yield no feed at all, and no cache key is ever produced.
 */
package com.ibm.team.workitem.service.internal.feed;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.feed.FeedBadRequestException;
import com.ibm.team.repository.service.feed.FeedItemNotFoundException;
import com.ibm.team.repository.service.feed.IFeedItemQuery;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.Messages;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the Work item specific feed API, based on a query for change events.
 */
public class WorkItemQueryProvider extends AbstractService implements IFeedItemQuery, IActivityStreamFeed {

    public IFeedItemQuery.Response getItems(final Map<String, String[]> queryParms, final Timestamp since, final int maxResults)
        throws FeedItemNotFoundException, FeedBadRequestException, TeamRepositoryException {
      
        // Wraps the raw parameter arrays so the factory and the filter below can test names and
        // values.
        ParameterMap urlParameters = new ParameterMap(queryParms);
        
        /* create query */
        ChangeEventQuery query = new ChangeEventQuery(maxResults);
        
        /* create predicate */
        ChangeEventPredicateFactory factory = new ChangeEventPredicateFactory(query, 
            (IContributorService) getService(IContributorService.class), (IAuditableServer) getService(IAuditableServer.class));
        
        ChangeEventPredicate predicate;
        try{
            predicate = factory.createPredicate(urlParameters, since);
        } catch (FeedBadRequestException fbre) {
            // A bad-request error from the factory is absorbed here: returning null means these
            // parameters produce no feed, and no error reaches the caller.
            return null; // invalid predicate for these parameters, no feed
        }
            
        // The predicate is set on the query before getItemQuery is read, and its parameter values
        // are passed with the query.
        query.setPredicate(predicate);
          
        /* execute query */
        IItemQueryResult result = ((IServerQueryService) getService(IServerQueryService.class)).queryItems(query.getItemQuery(), predicate.getParams());
        
        /* process results into list of objects */
        List<IChangeEvent> changeEvents = new ArrayList<IChangeEvent>();
        
        while (result.hasNext()) {
            // Handles are read and fetched at most 2048 at a time with the complete profile, so a
            // large result takes several fetches, none larger than that batch.
            for(IItem item: ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItems(result.nextHandles(2048), IRepositoryItemService.COMPLETE)) {
                changeEvents.add((IChangeEvent)item);
       
            }
        }
        
        ChangeEventFilter filter = new ChangeEventFilter();
        // The attribute filter applies only when parameter c has the value workitem and parameter
        // a is present; the values of a go to the matcher.
        if(urlParameters != null && urlParameters.hasParameterValue("c", "workitem") && urlParameters.hasParameter("a")) { //$NON-NLS-1$ //$NON-NLS-2$
            filter.addMatcher(new AttributesMatcher(urlParameters.get("a"))); //$NON-NLS-1$
        }
        changeEvents = filter.filter(changeEvents);

        // No cache key is given, in line with getCacheKey.
        return new IFeedItemQuery.Response(Collections.unmodifiableList(changeEvents), null, null, 
            Messages.getServerString("WorkItemQueryProvider.DOCUMENT_TITLE")); //$NON-NLS-1$
    }

    /**
     * Always null, so this provider offers no key under which results could be cached.
     */
    public String getCacheKey(Map queryParms) {
        /* no caching */
        return null;
    }
   
}
