/*
 * Returns recent repository change events for a feed, either for one team area or for every team
 * area a user belongs to in a project area plus that project area itself. getItems chooses the
 * mode from the request parameters, and getCacheKey derives a key from the same parameters. Each
 * parameter that is used must hold exactly one value. Both query paths yield an iterator of
 * change-event handles, which resolveChangeEvents caps at maxResults and turns into full items
 * with one batch fetch. A malformed id or a missing item is reported as a feed bad-request or
 * not-found exception.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.feed.FeedBadRequestException;
import com.ibm.team.repository.service.feed.FeedItemNotFoundException;
import com.ibm.team.repository.service.feed.IFeedItemQuery;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.util.ItemQueryIterator;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TeamFeedItemQuery extends AbstractService implements IFeedItemQuery {


    /**
     * Returned as the cache key whenever the parameters match neither the team-area form nor the
     * project-area-plus-user form.
     */
    private static final String INVALID_PARAMS = "invalid_params"; //$NON-NLS-1$
	public static final String PROJECT_AREA = "project_area"; //$NON-NLS-1$
	public static final String PROJECT_AREA_ID = "project_area_id";
	public static final String TEAM_AREA = "team_area"; //$NON-NLS-1$
	public static final String USER = "user"; //$NON-NLS-1$
	
	/**
	 * Change events in these two categories are kept out of both feed variants: passed as a filter
	 * list on the team path and as not-equal predicates on the user path.
	 */
	private static final String BUILD_RESULT_CHANGED_EVENT_CATEGORY = "com.ibm.team.build.category.BuildResultChanged";
	private static final String BUILD_RESULT_DELETED_EVENT_CATEGORY = "com.ibm.team.build.category.BuildResultDeleted";


    /**
     * The key mirrors the mode getItems picks. For example, team_area=["T"] gives "specificTeamT",
     * and project_area=["A"] with user=["bob"] gives "teamAbob". Adding project_area_id=["42"]
     * gives "teamAbob/id/42". A project_area given with more than one value counts as absent, so
     * the team_area is tried next.
     */
    public String getCacheKey(Map queryParms) {
        // cache_key is project_area + user
        String [] processArea = (String[]) queryParms.get(PROJECT_AREA);
        if(!checkParam(processArea)) {
            processArea = (String[]) queryParms.get(TEAM_AREA);
            if(!checkParam(processArea)) {
                return INVALID_PARAMS;
            }
            return "specificTeam" + processArea[0]; //$NON-NLS-1$
        }
        String [] user = (String[]) queryParms.get(USER);

        // At this point processArea has already passed checkParam, so only the user parameter
        // decides between a key and INVALID_PARAMS.
        if(checkParam(processArea) && checkParam(user)) {
            String [] processAreaID = (String[]) queryParms.get(PROJECT_AREA_ID);
            if(checkParam(processAreaID)) {
                return "team" + processArea[0] + user[0] + "/id/" + processAreaID[0];  //$NON-NLS-1$ //$NON-NLS-2$
            }
            return "team" + processArea[0] + user[0];  //$NON-NLS-1$
        }
        return INVALID_PARAMS;
    }

    /**
     * The team-area mode is used only when project_area is missing or has more than one value, and
     * that mode needs no user. Otherwise a single user value is required. Any other combination
     * returns null instead of a response.
     */
    public Response getItems(Map queryParms, Timestamp since, int maxResults) throws TeamRepositoryException {
        String [] processArea = (String[]) queryParms.get(PROJECT_AREA);
        boolean isSpecific = false;
        if(!checkParam(processArea)) {
            processArea = (String[]) queryParms.get(TEAM_AREA);
            isSpecific = true;
        }
        String [] user = (String[]) queryParms.get(USER);
        if(checkParam(processArea) && (isSpecific || checkParam(user))) {
            List<IChangeEvent> events;
	    	
	    	if (!isSpecific) {
        		String [] processAreaID = (String[]) queryParms.get(PROJECT_AREA_ID);
        		// project_area_id is optional; when it is absent, queryMyTeamsEvents looks the
        		// project area up by the name in project_area instead.
        		String pareaId = checkParam(processAreaID) ? processAreaID[0] : null;
	    		events = queryMyTeamsEvents(pareaId, processArea[0], user[0], since, maxResults);
	    	} else {
	    		events = querySpecificTeamEvents(processArea[0], since, maxResults);
	    	}
	    	// The response carries the key computed by getCacheKey from the same map, so the
	    	// cached result and the query always agree on mode.
	    	return new IFeedItemQuery.Response(events, getCacheKey(queryParms), null, null);
        } else {
            return null;
        }
    }

    /**
     * Resolves the team area to confirm it exists and hands the full item to the shared team-area
     * change-event query, which uses the build-result categories as its filter.
     */
    private List<IChangeEvent> querySpecificTeamEvents(String teamAreaIdString, Timestamp since, int maxResults) throws TeamRepositoryException {
    	IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
    	
    	UUID teamId = null;
    	try {
    		// A string that is not a UUID becomes a bad-request error rather than an
    		// IllegalArgumentException escaping to the feed framework.
    		teamId = UUID.valueOf(teamAreaIdString);
    	} catch (IllegalArgumentException iae) {
    		throw new FeedBadRequestException(Messages.getServerString("TeamFeedItemQuery.INVALID_TEAM_AREA_ID")); //$NON-NLS-1$
    	}
    	
    	ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(teamId, null);

        ITeamArea teamArea;
        try {
            teamArea = (ITeamArea)getService(IRepositoryItemService.class).fetchItem(teamAreaHandle, ItemProfile.TEAM_AREA_DEFAULT.getPropertiesArray());
        }catch(ItemNotFoundException ex) {
            throw new FeedItemNotFoundException(NLS.bind(Messages.getServerString("TeamFeedItemQuery.TEAM_AREA_DOESNT_EXIST"), teamId));	 //$NON-NLS-1$
        }
        
        List<String> categoryFilter = Arrays.asList(new String[] {BUILD_RESULT_CHANGED_EVENT_CATEGORY, BUILD_RESULT_DELETED_EVENT_CATEGORY});
        
        ItemQueryIterator<IChangeEventHandle> changeIter = WorkItemQueries.changeEventsByTeamArea(auditableServer, teamArea, since, categoryFilter, maxResults);
        
        return resolveChangeEvents(maxResults, changeIter);
    }
	/**
	 * Builds one query over change events whose process area is the project area or any team area
	 * of the user in it. Events below since and build-result events are excluded, newest events
	 * come first, and the result is capped at maxResults. Query arguments are positional, so
	 * params must be filled in exactly the order the new...Arg calls are made.
	 */
	private List<IChangeEvent> queryMyTeamsEvents(String projectAreaID, String projectAreaName, String userId, Timestamp since, int maxResults) throws TeamRepositoryException {
		IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
        // An unknown user id is reported as not found before any project-area lookup.
        IContributorHandle user = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(userId);
        if(user == null) {
            throw new FeedItemNotFoundException(NLS.bind(Messages.getServerString("TeamFeedItemQuery.CONTRIBUTOR_DOESNT_EXIST"), userId));  //$NON-NLS-1$
        }
        
        IProjectAreaHandle projectArea;
        if (projectAreaID != null) {
        try {
        	projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaID), null);
        	// The fetched item is discarded; the fetch only confirms that the project area exists,
        	// so that a bad id fails here with not-found.
        	getService(IRepositoryItemService.class).fetchItem(projectArea, ItemProfile.PROJECT_AREA_DEFAULT.getPropertiesArray());
	} catch (ItemNotFoundException ex) {
            throw new FeedItemNotFoundException(NLS.bind(Messages.getServerString("TeamFeedItemQuery.PROJECT_AREA_DOESNT_EXIST_FOR_UUID"), projectAreaID)); //$NON-NLS-1$
	} catch (IllegalArgumentException iae) {
        	// UUID.valueOf rejects a malformed project_area_id, and this turns that into a
        	// bad-request error.
        	throw new FeedBadRequestException(Messages.getServerString("TeamFeedItemQuery.INVALID_PROJECT_ID")); //$NON-NLS-1$
		}
        } else {
        ItemQueryIterator<IProjectAreaHandle> projectAreaIterator = WorkItemQueries.projectAreaByName(auditableServer, projectAreaName);
        if(!projectAreaIterator.hasNext(null)) {
            throw new FeedItemNotFoundException(NLS.bind(Messages.getServerString("TeamFeedItemQuery.PROJECT_AREA_DOESNT_EXIST"), projectAreaName));  //$NON-NLS-1$
        }
       // When several project areas share the name, the first one the iterator returns is used.
       projectArea = projectAreaIterator.next(null);
        }
        ItemQueryIterator<ITeamAreaHandle> teamAreaIter = WorkItemQueries.teamAreasByContributorAndProjectArea(auditableServer, user, projectArea);
        
        // Build the query model to select all ChangeEvents in the current project area that belong to these team areas
        BaseChangeEventQueryModel.ChangeEventQueryModel changeModel = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;    
        IItemQuery changeQuery = IItemQuery.FACTORY.newInstance(changeModel);
        // The database limit and the cap inside ItemQueryIterator and resolveChangeEvents all use
        // maxResults.
        changeQuery.setResultLimit(maxResults); 
        
		List<Object> params = new ArrayList<Object>();
		IPredicate sincePredicate = null;
		if (since != null) {
			// The date argument is created first, so since must be the first entry in params
			// whenever it is non-null.
			sincePredicate = changeModel.modified()._gtOrEq(changeQuery.newDateTimeArg());
			params.add(since);
		}
		// The project area itself is always a match, so events are still returned when the user
		// belongs to no team area there.
		IPredicate predicate = changeModel.eventProcessArea()._eq(changeQuery.newItemHandleArg());
		params.add(projectArea);
		while (teamAreaIter.hasNext(null)) {
			ITeamAreaHandle teamArea = teamAreaIter.next(null);
			params.add(teamArea);
			// Each team area adds one handle argument and one OR term, in the same order as its
			// params entry. For example, two teams give project OR team1 OR team2 with three
			// handle params.
			predicate = predicate._or(changeModel.eventProcessArea()._eq(changeQuery.newItemHandleArg()));
		}
		if (sincePredicate != null) {
			// The date condition is ANDed around the whole OR group, so it applies to every
			// process area rather than only the last term.
			predicate = sincePredicate._and(predicate);
		}
		// filter out build change events
		predicate = predicate._and(changeModel.eventCategory()._notEq(changeQuery.newStringArg()));
		// These two string params follow all handle params, matching the order of the two
		// newStringArg calls.
		params.add(BUILD_RESULT_CHANGED_EVENT_CATEGORY);
		predicate = predicate._and(changeModel.eventCategory()._notEq(changeQuery.newStringArg()));
		params.add(BUILD_RESULT_DELETED_EVENT_CATEGORY);
		changeQuery.filter(predicate);
		changeQuery.orderByDsc(changeModel.eventTime());
		// The project area's context ids are passed with the query so that it is run for that
		// project area.
		ItemQueryIterator<IChangeEventHandle> changeIter = new ItemQueryIterator<IChangeEventHandle>(auditableServer, changeQuery, params.toArray(), maxResults, QueryUtils.getContextIds(projectArea));
        
        return resolveChangeEvents(maxResults, changeIter);
	}
	/**
	 * Collects at most maxResults handles from the iterator and resolves them all with one
	 * fetchItems call using the full change-event profile. Null entries in the fetched array are
	 * dropped, so the result can be shorter than the number of handles read.
	 */
	private List<IChangeEvent> resolveChangeEvents(int maxResults,
			ItemQueryIterator<IChangeEventHandle> changeIter) throws TeamRepositoryException {
		List<IChangeEventHandle> changeHandles = new ArrayList<IChangeEventHandle>(maxResults);
        int i = 0;
        while (changeIter.hasNext(null)) {
        	changeHandles.add(changeIter.next(null));
        	i++;
        	if (i == maxResults)
        		break;
        }
        IItem[] items = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItems(changeHandles.toArray(new IChangeEventHandle[changeHandles.size()]), (ItemProfile.createFullProfile(IChangeEvent.ITEM_TYPE)).getPropertiesArray());
        List<IChangeEvent> resolved = new ArrayList<IChangeEvent>();
        for (IItem item : items) {
            if(item != null) {
        			resolved.add((IChangeEvent) item);
        		}
        }
		return resolved;
	}

    /**
     * Accepts only a non-null array holding exactly one value; an empty or multi-valued parameter
     * is treated like a missing one.
     */
    private boolean checkParam(String[] param) {
        if(param != null  && param.length == 1) {
            return true;
        }
        return  false;
    }
}
