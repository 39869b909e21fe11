/*
 * Serves a feed of change events made by one user, named by the single value of the user request
 * parameter. getItems looks up the contributor, stores the contributor's name in fCachedNames
 * under the request's cache key, and asks WorkItemQueries for that user's change events outside
 * two excluded categories. It then resolves them to full change events. getFeedDocumentTitle
 * removes the stored name again and turns it into the feed title, so an entry lives only for the
 * span of one getItems call.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.feed.FeedBadRequestException;
import com.ibm.team.repository.service.feed.FeedItemNotFoundException;
import com.ibm.team.repository.service.feed.IFeedItemQuery;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.util.ItemQueryIterator;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifiedByUserFeedItemQuery extends AbstractService implements IFeedItemQuery {
    
    private static final String USER_PARAM = "user";
    /**
     * Created lazily in getItems; maps the class-name-plus-user key to the user's display name
     * between the put in getItems and the remove in getFeedDocumentTitle.
     */
    private HashMap<String, String> fCachedNames;

    /**
     * Key is this class's name followed by the user value, or null when user is missing or has
     * several values.
     */
    public String getCacheKey(Map queryParams) {
        return FeedItemQueryUtil.getChacheKey(ModifiedByUserFeedItemQuery.class.getName(), new String[] {USER_PARAM}, queryParams);
    }
 
    private String getFeedDocumentTitle(Map<String, String[]> queryParams, Timestamp since) {
        String title = null;
        
        String[] userParam = queryParams.get(USER_PARAM);
        if (FeedItemQueryUtil.checkParam(userParam)) {
            synchronized (fCachedNames) {
                // remove rather than get, so the name is consumed by the request that stored it.
                title = fCachedNames.remove(getCacheKey(queryParams));
            }
            if (title != null) {
                return NLS.bind(Messages.getClientString("ModifiedByUserFeedItemQuery.DOCUMENT_TITLE"), title, new Object[0]); //$NON-NLS-1$
            }
        }
        
        // No title when the user parameter is invalid or no name was cached for the key.
        return null;
    }
    
    public Response getItems(Map<String,String[]> queryParams, Timestamp since, int maxResults) throws FeedItemNotFoundException, FeedBadRequestException, TeamRepositoryException {
        String[] userParam = queryParams.get(USER_PARAM);
        
        // A missing or multi-valued user parameter yields a null response instead of an exception.
        if (!FeedItemQueryUtil.checkParam(userParam)) {
            return null;
        }
        
        String cacheKey = getCacheKey(queryParams);
        IContributorService ctbService = (IContributorService) getService(IContributorService.class);
        IContributorHandle user = ctbService.fetchContributorByUserId(userParam[0]);
        
        // Only the name property is fetched; it is the one contributor value used, for the feed
        // title.
        IItem item = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(user, new String[] {IContributor.NAME_PROPERTY});
        IContributor userInfo = (IContributor) item;
        if (fCachedNames == null) {
            fCachedNames = new HashMap<String, String>();
        }
        synchronized(fCachedNames) {
            fCachedNames.put(cacheKey, userInfo.getName());
        }
        
        // Events in these two categories are left out of the feed.
        List<String> categoryFilter = Arrays.asList(new String[] {"com.ibm.team.feeds.approvalChange",
                "com.ibm.team.feeds.messagesAtMe"});
        
        ItemQueryIterator<IChangeEventHandle> queryIterator = WorkItemQueries.allChangeEventsModifiedByUser(((IAuditableCommon) getService(IAuditableServer.class)), user, categoryFilter, since, maxResults);
        List<IChangeEvent> changeEvents = resolveChangeEvents(maxResults, queryIterator);
        
        Response response = new Response(changeEvents, cacheKey, null, getFeedDocumentTitle(queryParams, since));
        return response;
    }

    private List<IChangeEvent> resolveChangeEvents(int maxResults, ItemQueryIterator<IChangeEventHandle> changeIter) throws TeamRepositoryException {
        List<IChangeEventHandle> changeHandles = new ArrayList<IChangeEventHandle>(maxResults);
        // Collects at most maxResults handles: with maxResults 3 the loop adds handles for i = 0,
        // 1 and 2 and breaks after the third; with maxResults 0 the break never matches and the
        // iterator is read to the end.
        for(int i = 0; changeIter.hasNext(null); i++) {
            changeHandles.add((IChangeEventHandle)changeIter.next(null));
            if (i + 1 == maxResults) // We have all the change events that we want, do not retrieve more.
                break;
        }
        
        IItem[] items = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItems(changeHandles.toArray(new IChangeEventHandle[changeHandles.size()]),
                ItemProfile.createFullProfile(IChangeEvent.ITEM_TYPE).getPropertiesArray());
        List<IChangeEvent> resolved = new ArrayList<IChangeEvent>();
        // Handles whose fetch gives null are dropped, so the list can be shorter than the handles
        // collected.
        for(IItem item : items) {
            if (item != null)
                resolved.add((IChangeEvent) item);
        }
        return resolved;
    }

}
