/*
 * Fills a two-entry least-recently-used cache of query results, backed by the host's distributed
 * operation service, and checks which entry a third put evicts and that a capacity of zero
 * disables the cache. A second test round-trips results through the cache's serializer and checks
 * that the token, estimated total, item handle and score survive.
 */
package com.ibm.team.workitem.service.internal.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.internal.query.rcp.dto.Result;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts and stops its own host inside the test that needs it instead of extending HostTests.
 */
public class LRUCacheTest {

	/**
	 * Identity serializer: each string key goes into the distributed map unchanged.
	 */
	private static final IDistributedMap.Serializer<String, String> KEYS = new IDistributedMap.Serializer<String, String>() {
		public String serialize(String value) {
			return value;
		}

		public String deserialize(String serialized) {
			return serialized;
		}
	};

	/**
	 * Each call returns a new object, so assertSame can tell the three cached values apart.
	 */
	private static Results results() {
		return new Results(Collections.<Result> emptyList(), 0);
	}

	@Test
	public void theLeastRecentlyUsedResultsLeaveAFullCache() throws Exception {
		HostMain host = HostTests.start();
		try {
			IDistributedOperationService service = (IDistributedOperationService) host.getService(IDistributedOperationService.class.getName());
			// Capacity two, so a third distinct key must push one entry out.
			LRUCache<String> cache = new LRUCache<String>(2, service, "test.results", KEYS); //$NON-NLS-1$
			Results a = results(), b = results(), c = results();
			assertNull(cache.cacheResult("a", a)); //$NON-NLS-1$
			assertNull(cache.cacheResult("b", b)); //$NON-NLS-1$
			// Reading a refreshes it, leaving b as the least recently used.
			assertSame(a, cache.getResultsFromCache("a")); //$NON-NLS-1$
			// A put into a full cache returns the evicted results; the two earlier puts returned
			// null.
			assertSame("b is the least recently used", b, cache.cacheResult("c", c)); //$NON-NLS-1$ //$NON-NLS-2$
			assertFalse(cache.isResultCached("b")); //$NON-NLS-1$
			assertTrue(cache.isResultCached("a") && cache.isResultCached("c")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(new LRUCache<String>(0, service, "test.none", KEYS).isCacheDisabled()); //$NON-NLS-1$
		} finally {
			// Stopped in finally so a failed assertion still shuts the host down.
			host.stop();
		}
	}

	@Test
	public void resultsKeepTokenTotalItemsAndScoresWhenStored() throws Exception {
		Result result = new Result();
		result.setItem(IWorkItem.ITEM_TYPE.createItemHandle(UUID.generate(), null));
		result.setScore(0.5);
		Results stored = new Results(Arrays.asList(result), 7);
		// Serialize and deserialize the same stored results with a serializer built on this
		// class's loader.
		LRUCache.ResultsSerializer serializer = new LRUCache.ResultsSerializer(getClass().getClassLoader());
		Results read = serializer.deserialize(serializer.serialize(stored));
		assertEquals(stored.getToken(), read.getToken());
		assertEquals(7, read.getEstimatedTotal());
		assertEquals(result.getItem(), read.getResults()[0].getItem());
		assertEquals(0.5, read.getResults()[0].getScore(), 0);
	}
}
