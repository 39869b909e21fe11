package com.ibm.team.workitem.service.internal.oslc.util;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

/*
 * A simple LRU cache using a distributed map and Java LinkedHashMap. 
 * The distributed map is used to store the cache. 
 * LinkedHashMap is used to track the LRU.
 * 
 * Cannot store null values in cache.
 * 
 * Cache can be disabled by setting cacheSize to 0
 */
public class LRUCache<K, V> {
	/**
	 * Used when a negative size is passed to the constructor.
	 */
	private static final int DEFAULT_CACHE_SIZE = 50;

	private final IDistributedOperationService.IDistributedMap<K, V> cache;
	private final int lruCapacity;
	/**
	 * Holds the access order and each key's expiry time in milliseconds; the first key is the
	 * oldest one to evict. It also serves as the lock for all LRU updates.
	 */
	private final LinkedHashMap<K, Long> lru;
	private long cacheExpiration = -1;
	private Timer timer;

	/*
	 * Create LRU Cache. Expiration of items is based on access. If not accessed within cacheExpirationInterval, they will be removed.
	 * Check for expiration is based on cacheExpirationCheckInterval.
	 */
	public LRUCache(int cacheSize, long cacheExpirationCheckInterval, long cacheExpirationInterval, IDistributedOperationService distributedOperationsService, String cacheName,
			IDistributedMap.Serializer<K, String> serializer) throws TeamRepositoryException {
		// A negative size falls back to the default of 50, while 0 turns the cache off.
		if (cacheSize < 0) {
			cacheSize = DEFAULT_CACHE_SIZE;
		}

		if (cacheSize == 0) {
			// If the cache size is 0, we will disable the cache.
			this.cache = null;
			this.lru = null;
			this.lruCapacity = 0;
		} else {
			ClassLoader classLoader = this.getClass().getClassLoader();
			cache = distributedOperationsService.getMap(cacheName, serializer, new SerializeableSerializer<V>(classLoader));

			// this will be used to track Least Recently Used
			lruCapacity = cacheSize;
			lru = new LinkedHashMap<K, Long>();
			cacheExpiration = cacheExpirationInterval;
			// Set up expiration
			if (cacheExpirationCheckInterval > 0 && cacheExpiration > 0) {
				timer = new Timer(true);

				TimerTask expireCacheTask = new TimerTask() {
					@Override
					public void run() {
						// Locks the LRU so eviction and touches cannot change it while it is being
						// iterated; keys.remove() is the only safe way to delete during the loop.
						synchronized (lru) {
							Iterator<K> keys = lru.keySet().iterator();
							while (keys.hasNext()) {
								K key = keys.next();
								Long value = lru.get(key);
								if (System.currentTimeMillis() > value) {
									try {
										cache.remove(key);
									} catch (TeamRepositoryException e) {
										// just ignore error and lru will be updated
									}
									// The key leaves the LRU even when the distributed remove
									// fails, so that entry stays in the map but can no longer be
									// read through this cache.
									keys.remove();
								}
							}
						}
					}
				};
				timer.scheduleAtFixedRate(expireCacheTask, cacheExpirationCheckInterval, cacheExpirationCheckInterval);
			}
		}
	}

	// Check if data is in cache
	public boolean isResultCached(K cacheKey) throws TeamRepositoryException {
		// If cache disabled, return false.
		if (isCacheDisabled()) {
			return false;
		}

		// An entry not tracked in this node's LRU is a miss, matching getResultsFromCache.
		synchronized (lru) {
			if (!lru.containsKey(cacheKey)) {
				return false;
			}
		}

		V result = cache.get(cacheKey);
		if (result == null)
			return false;
		return true;
	}

	// Get data from cache
	public V getResultsFromCache(K cacheKey) throws TeamRepositoryException {
		// If cache disabled, return
		if (isCacheDisabled()) {
			return null;
		}

		// An entry not tracked in this node's LRU is treated as a miss, even if the distributed
		// map holds it.
		boolean updated = this.touchEntry(cacheKey);
		if (updated) {
			V result = cache.get(cacheKey);
			return result;
		}

		return null;
	}

	/*
	 * Update the expiration time of the cache entry
	 */
	private boolean touchEntry(K key) {
		if (lru == null) {
			// No local LRU tracking, assume the entry is still valid
			return true;
		}
		synchronized (lru) {
			Long value = lru.remove(key);
			if (value == null) {
				// Entry is not tracked in the LRU
				return false;
			}
			// This extends the current expiry by one interval, it does not reset it from now. For
			// example, a 60000 ms interval touched twice adds 120000 ms past the original expiry.
			lru.put(key, value + cacheExpiration);
		}
		return true;
	}

	/*
	 * Add entry to LRU Returns entry in LRU evicted, so that it can be removed by the caller.
	 */
	private K addLRUEntry(K newKey) {
		if (lru == null) {
			// No local LRU tracking
			return null;
		}
		
		K removedEntry = null;
		synchronized (lru) {
			// Evicts the oldest inserted key. Touches re-insert keys at the end, so this removes
			// the least recently used one.
			if (lru.size() >= lruCapacity) {
				removedEntry = lru.keySet().iterator().next();
				lru.remove(removedEntry);
			}
			lru.put(newKey, System.currentTimeMillis() + cacheExpiration);
		}
		return removedEntry;
	}

	// Cache the results
	public V cacheResult(K cacheKey, V data) throws TeamRepositoryException {
		V removedEntry = null;
		// First check to see if cache is disabled. If it is just return.
		if (isCacheDisabled()) {
			return removedEntry;
		}

		// Check to see if cache entry already exits
		V result = cache.get(cacheKey);
		if (result != null) {
			// Replace results in cache, since they could have changed.
			cache.replace(cacheKey, result, data);
			touchEntry(cacheKey);
			return removedEntry;
		}

		// If another node inserted the key in the meantime, its value is kept, but the key is
		// still tracked here.
		cache.putIfAbsent(cacheKey, data);
		K removedkey = addLRUEntry(cacheKey);

		// If we need to remove entry, remove it from cache and return it
		if (removedkey != null) {
			// Returns the evicted value rather than the value just stored, or null when nothing
			// was evicted.
			return cache.remove(removedkey);
		}
		return null;
	}

	public boolean isCacheDisabled() {
		// If cache is disabled lruCapacity will be 0
		if (lruCapacity == 0) {
			return true;
		} else {
			return false;
		}
	}
}
