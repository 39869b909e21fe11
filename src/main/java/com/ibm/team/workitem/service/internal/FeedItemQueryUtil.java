/*
 * Builds cache keys from single-valued feed request parameters and loads the change events
 * recorded against a list of items. runChangeEventsForItemsQuery builds a change-event query that
 * matches any of the item ids. It can also require events modified at or after since, and it can
 * exclude listed event categories, ordering results by event time descending. getChangeEvents then
 * binds the argument values in the same order the placeholders were created, runs the query and
 * fetches the full change events page by page.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A few convenience methods to avoid duplication of code between these feed item query handlers
 */
public class FeedItemQueryUtil {
    
    /**
     * Accepts a parameter only when it is present and has exactly one value; null, an empty array
     * or two or more values all fail.
     */
    public static boolean checkParam(String[] param) {
        if (param == null || param.length != 1)
            return false;
        return true;
    }
    
    /**
     * Appends the single value of each named parameter to the prefix, in the order of
     * parameterNames and with no separator, so prefix queryfeed with query=[abc] gives
     * queryfeedabc; returns null as soon as any named parameter fails checkParam.
     */
    public static String getChacheKey(String prefix, String[] parameterNames, Map queryParams) {
        StringBuffer key = new StringBuffer();
        key.append(prefix);
        for (String paramName: parameterNames) {
            String[] param = (String[]) queryParams.get(paramName); //paramName is each param individually
            if (!checkParam(param))
                return null;
            key.append(param[0]);
        }
        return key.toString();
    }
    
    public static List<IChangeEvent> runChangeEventsForItemsQuery(IRepositoryItemService itemsvc, IQueryService queryService, List items, Timestamp since, int maxResults) throws TeamRepositoryException {
        return runChangeEventsForItemsQuery(itemsvc, queryService, items, null, since, maxResults);
    }

    public static List<IChangeEvent> runChangeEventsForItemsQuery(IRepositoryItemService itemsvc, IQueryService queryService, List items, List<String> categoryFilter, Timestamp since, int maxResults) throws TeamRepositoryException {
        // An empty item list returns a new empty list without touching the query service, which
        // also guarantees predicate is non-null after the loop below.
        if (items.isEmpty()) return new ArrayList<IChangeEvent>();
        
        int itemcount = items.size();
        UUID[] itemids = new UUID[itemcount];
        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.setResultLimit(maxResults);
        IPredicate predicate = null;
        IPredicate sincePredicate = null;
        // The since placeholder is created before any item placeholder, which is why
        // getChangeEvents puts since at position 0.
        if (since!=null) {
        sincePredicate = model.modified()._gtOrEq(query.newDateTimeArg());
        }
        

        //Setting up the polarity of the predicate: item1 or item2 or...
        for (int i = 0; i < itemcount; i++) {
            // One UUID placeholder per item is OR-ed on while itemids collects the ids in the same
            // order; each element must be an IItemHandle or the cast fails.
            if (predicate==null)
                predicate = model.item().itemId()._eq(query.newUUIDArg());
            else 
                predicate = predicate._or(model.item().itemId()._eq(query.newUUIDArg()));
            
            //Setting up the matching parameters
            itemids[i] = ((IItemHandle) items.get(i)).getItemId();
            
        }
        // For three items with since set the filter becomes modified >= ? AND (id = ? OR id = ? OR
        // id = ?).
        if (sincePredicate!=null) {         
            predicate = sincePredicate._and(predicate);
        }
        if (categoryFilter != null && predicate!= null) {
            // Adds one not-equal placeholder per excluded category, created after all the item
            // placeholders.
            for (int i = 0; i < categoryFilter.size(); i++) {
                predicate = predicate._and(model.eventCategory()._notEq(query.newStringArg()));
            }
        }
        
        query.filter(predicate);
        query.orderByDsc(model.eventTime());        
        
        
        return getChangeEvents(itemsvc, maxResults, queryService, itemids, categoryFilter, since, query);
    
    }

    private static List<IChangeEvent> getChangeEvents(IRepositoryItemService itemsvc, int maxResults, IQueryService queryservice, UUID[] itemids, List<String> categoryFilter, Timestamp since, IItemQuery query) throws TeamRepositoryException {
        // Worked count: since set, two item ids and two categories give five params laid out as
        // since, id0, id1, cat0, cat1, matching the placeholder order built by the caller.
        int paramCount = itemids.length;
        if (since!=null) paramCount++;
        
        if (categoryFilter != null) paramCount += categoryFilter.size();
        
        
        Object[] params = new Object[paramCount];
        int idx = 0;
        if (since != null) {
            params[0] = since;
            idx++;
        }
        for (int i = 0; i < itemids.length; i++) {
            params[idx+i] = itemids[i];
        }
        idx += itemids.length;
        if (categoryFilter != null) {
            for (int i = 0; i < categoryFilter.size(); i++) {
                params[idx+i] = categoryFilter.get(i);
            }
        }
        
        // The returned page holds handles, which are then fetched with every property of the
        // change event type.
        IItemQueryPage page = (IItemQueryPage) queryservice.queryItems(query, params, maxResults);
        String[] propertiesArray = ItemProfile.createFullProfile(IChangeEvent.ITEM_TYPE).getPropertiesArray();
        int alreadyRead = 0;
        List<IChangeEvent> changeEvents = new ArrayList<IChangeEvent>();
        // Null entries from fetchItems are skipped and not counted in alreadyRead.
        IItem[] changevents = (IItem[]) itemsvc.fetchItems(page.handlesAsArray(), propertiesArray);
        for(IItem event : changevents) {
            if(event != null) {
            	changeEvents.add((IChangeEvent) event);
            	alreadyRead++;
            }
        }
        // Further pages are fetched through the page token only while fewer than maxResults events
        // have been collected; the count is checked between pages, so each fetched page is added
        // whole.
        while(alreadyRead < maxResults && page.hasNext()) {
        	page = (IItemQueryPage) queryservice.fetchPage(page.getToken(), page.getNextStartPosition(), page.getSize());
        	changevents = (IItem[]) itemsvc.fetchItems(page.handlesAsArray(), propertiesArray);
        	
        	for(IItem event : changevents) {
                if(event != null) {
                	changeEvents.add((IChangeEvent) event);
                	alreadyRead++;
                }
            }
        }
        return changeEvents;
    }
}
