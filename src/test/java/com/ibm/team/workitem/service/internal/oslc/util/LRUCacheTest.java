/*
 * Tests the LRU cache against a distributed map service that is built from JDK dynamic proxies, so
 * that every map is a local ConcurrentHashMap. Each test makes its own cache through cache(size,
 * check, expiry). The tests then check four things: which entry is evicted first, that storing
 * under an existing key replaces its value, that size zero turns the cache off while a negative
 * size uses a default, and that entries expire over time.
 */
package com.ibm.team.workitem.service.internal.oslc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import com.ibm.team.repository.service.IDistributedOperationService;

public class LRUCacheTest {

	/** A one-node distributed map service: each map hands its calls to a ConcurrentHashMap. */
	private static IDistributedOperationService service() {
		// Each call on the outer proxy creates a new ConcurrentHashMap, whatever method is called,
		// so two maps taken from one service share no entries.
		return (IDistributedOperationService) Proxy.newProxyInstance(LRUCacheTest.class.getClassLoader(),
				new Class<?>[] { IDistributedOperationService.class }, (p, m, a) -> {
					final ConcurrentHashMap<Object, Object> map = new ConcurrentHashMap<Object, Object>();
					// Each map call is passed by reflection to the ConcurrentHashMap method with
					// the same name and parameter types, and getMethod throws
					// NoSuchMethodException if no such method exists.
					return Proxy.newProxyInstance(LRUCacheTest.class.getClassLoader(),
							new Class<?>[] { IDistributedOperationService.IDistributedMap.class },
							(p2, m2, a2) -> map.getClass().getMethod(m2.getName(), m2.getParameterTypes()).invoke(map, a2));
				});
	}

	private static LRUCache<String, String> cache(int size, long check, long expiry) throws Exception {
		return new LRUCache<String, String>(size, check, expiry, service(), "test", null); //$NON-NLS-1$
	}

	@Test
	public void evictsLeastRecentlyUsedEntry() throws Exception {
		// With size 2, reading "a" makes it the more recent entry. When "c" arrives, "b" is the
		// least recently used, so it is evicted and cacheResult returns its value "B".
		LRUCache<String, String> cache = cache(2, 0, 60000);
		assertNull(cache.cacheResult("a", "A")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(cache.cacheResult("b", "B")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("A", cache.getResultsFromCache("a")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("B", cache.cacheResult("c", "C")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(cache.isResultCached("b")); //$NON-NLS-1$
		assertNull(cache.getResultsFromCache("b")); //$NON-NLS-1$
		assertEquals("A", cache.getResultsFromCache("a")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("C", cache.getResultsFromCache("c")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void cachingAnExistingKeyReplacesItsValueWithoutEviction() throws Exception {
		LRUCache<String, String> cache = cache(1, 0, 60000);
		cache.cacheResult("a", "A"); //$NON-NLS-1$ //$NON-NLS-2$
		// The key is already present, so this replaces the value without evicting anything, and
		// cacheResult returns null even though the cache is full at size 1.
		assertNull(cache.cacheResult("a", "A2")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("A2", cache.getResultsFromCache("a")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void sizeZeroDisablesAndNegativeSizeUsesDefault() throws Exception {
		// A size of zero stores nothing, so every lookup misses right after the store.
		LRUCache<String, String> off = cache(0, 0, 0);
		assertTrue(off.isCacheDisabled());
		assertNull(off.cacheResult("a", "A")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(off.isResultCached("a")); //$NON-NLS-1$
		assertNull(off.getResultsFromCache("a")); //$NON-NLS-1$

		LRUCache<String, String> def = cache(-1, 0, 60000);
		assertFalse(def.isCacheDisabled());
		// A negative size falls back to a default that these asserts pin at 50: keys k0 to k49
		// fit, and k50 evicts the oldest value, v0.
		for (int i = 0; i < 50; i++)
			assertNull(def.cacheResult("k" + i, "v" + i)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("v0", def.cacheResult("k50", "v50")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void expiredEntriesAreRemoved() throws Exception {
		LRUCache<String, String> cache = cache(5, 10, 30);
		cache.cacheResult("a", "A"); //$NON-NLS-1$ //$NON-NLS-2$
		// The 300 ms sleep far exceeds both the check value of 10 and the expiry of 30, so "a" is
		// gone by the time it is read.
		Thread.sleep(300);
		assertFalse(cache.isResultCached("a")); //$NON-NLS-1$
		assertNull(cache.getResultsFromCache("a")); //$NON-NLS-1$
	}
}
