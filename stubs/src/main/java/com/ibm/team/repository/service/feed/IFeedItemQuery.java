// Stand-in for the host platform's IFeedItemQuery: a feed's source, answering the change events for the feed request's parameters.
package com.ibm.team.repository.service.feed;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IFeedItemQuery {

	/** The change events of a feed, newest first, with the key its answer is cached under and its title. */
	public static class Response {
		private final List<IChangeEvent> fChangeEvents;
		private final String fCacheKey;
		private final String fETag;
		private final String fTitle;

		public Response(List<IChangeEvent> changeEvents, String cacheKey, String eTag, String title) {
			fChangeEvents = changeEvents;
			fCacheKey = cacheKey;
			fETag = eTag;
			fTitle = title;
		}

		public List<IChangeEvent> getChangeEvents() {
			return fChangeEvents;
		}

		public String getCacheKey() {
			return fCacheKey;
		}

		public String getETag() {
			return fETag;
		}

		public String getTitle() {
			return fTitle;
		}
	}

	Response getItems(Map<String, String[]> queryParms, Timestamp since, int maxResults) throws TeamRepositoryException;

	@SuppressWarnings("rawtypes")
	String getCacheKey(Map queryParms);
}
