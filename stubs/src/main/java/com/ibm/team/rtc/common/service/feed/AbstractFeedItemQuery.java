// Stand-in for the host platform's AbstractFeedItemQuery: a feed source service whose change events
// come from its change events provider; the provider reads the change events of given items from the store.
package com.ibm.team.rtc.common.service.feed;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.feed.IFeedItemQuery;

public abstract class AbstractFeedItemQuery extends AbstractService implements IFeedItemQuery {

	/** Reads the change events of a feed. */
	public static abstract class AbstractChangeEventsProvider {
		protected final IServerQueryService fQueryService;
		protected final IRepositoryItemService fRepoService;

		public AbstractChangeEventsProvider(IServerQueryService queryService, IRepositoryItemService repoService) {
			fQueryService = queryService;
			fRepoService = repoService;
		}

		public abstract Response fetchChangeEventsResponse(Map<String, String[]> params, Timestamp since, int maxResults) throws TeamRepositoryException;

		/**
		 * The change events about the given items (all items where null), newest first, leaving out
		 * the excluded categories; restricted to a process area, an author and a time span where
		 * these are given; at most maxResults where it is positive.
		 */
		protected List<IChangeEvent> fetchChangeEvents(String[] excludedCategories, List<? extends IItemHandle> items, IProcessAreaHandle processArea,
				IContributorHandle author, Timestamp since, Timestamp until, int maxResults) throws TeamRepositoryException {
			BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			query.orderByDsc(model.eventTime());
			Object[] params = {};
			if (since != null) {
				query.filter(model.eventTime()._gtOrEq(query.newDateTimeArg()));
				params = new Object[] { since };
			}
			Set<Object> itemIds = new HashSet<Object>();
			if (items != null)
				for (IItemHandle item : items)
					itemIds.add(item.getItemId());
			List<String> excluded = excludedCategories == null ? new ArrayList<String>() : Arrays.asList(excludedCategories);
			List<IChangeEvent> result = new ArrayList<IChangeEvent>();
			IItemQueryResult handles = fQueryService.queryItems(query, params);
			while (handles.hasNext() && (maxResults <= 0 || result.size() < maxResults)) {
				for (IItem item : fRepoService.fetchItems(handles.nextHandles(512), IRepositoryItemService.COMPLETE)) {
					IChangeEvent event = (IChangeEvent) item;
					if (items != null && (event.getItem() == null || !itemIds.contains(event.getItem().getItemId())))
						continue;
					if (excluded.contains(event.getCategory()))
						continue;
					if (processArea != null && (event.getProcessArea() == null || !processArea.getItemId().equals(event.getProcessArea().getItemId())))
						continue;
					if (author != null && (event.getAuthor() == null || !author.getItemId().equals(event.getAuthor().getItemId())))
						continue;
					if (until != null && event.getTime() != null && event.getTime().after(until))
						continue;
					if (maxResults <= 0 || result.size() < maxResults)
						result.add(event);
				}
			}
			return result;
		}
	}

	/** The cache key of a feed: the prefix with the values of the named parameters. */
	@SuppressWarnings("rawtypes")
	protected static String getCacheKey(String prefix, String[] paramNames, Map queryParams) {
		StringBuilder key = new StringBuilder(prefix);
		for (String name : paramNames) {
			Object values = queryParams == null ? null : queryParams.get(name);
			key.append('&').append(name).append('=');
			if (values instanceof String[])
				key.append(String.join(",", (String[]) values)); //$NON-NLS-1$
		}
		return key.toString();
	}

	/** Whether a parameter has a non-empty first value. */
	protected static boolean isValidParam(String[] values) {
		return values != null && values.length > 0 && values[0] != null && values[0].trim().length() > 0;
	}

	@SuppressWarnings("rawtypes")
	public abstract String getCacheKey(Map queryParms);

	protected abstract AbstractChangeEventsProvider getChangeEventsProvider();

	public Response getItems(Map<String, String[]> queryParms, Timestamp since, int maxResults) throws TeamRepositoryException {
		return getChangeEventsProvider().fetchChangeEventsResponse(queryParms, since, maxResults);
	}
}
