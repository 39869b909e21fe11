/*
 * Keeps query Results in a distributed map and trims it to a fixed number of keys, using a second
 * distributed value that holds the keys in use order, oldest at index 0. Every change to that
 * order list is optimistic: read the list, build a changed copy, and compareAndSet it, retrying
 * when the stored list was replaced in between. ArrayListWithIdentity gives each copy its own
 * UUID, so two lists with the same keys are still unequal. ResultsSerializer turns Results into
 * bytes for the map. A size of zero disables all operations, and a negative size falls back to the
 * default.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.ComplexTypeMarshaller;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectMarshaller;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.workitem.common.internal.query.rcp.dto.Result;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class LRUCache<K> {

	/**
	 * Used by the constructor whenever a negative cache size is passed.
	 */
	private static final int DEFAULT_CACHE_SIZE = 50;
	/**
	 * Both distributed fields stay null when the cache is disabled, so every public method checks
	 * isCacheDisabled before touching them.
	 */
	private final IDistributedOperationService.IDistributedMap<K, Results> cache;
	/**
	 * Keys ordered from least to most recently used; its length is capped at lruCapacity by
	 * addLRUEntry.
	 */
	private final IDistributedOperationService.IDistributedValue<ArrayListWithIdentity<K>> lru;
	private final int lruCapacity;
	
    public static class ResultsSerializer implements IDistributedMap.Serializer<Results, byte[]> {
        private SerializeableSerializer<Object[]> fSerializer;
    
        public ResultsSerializer(ClassLoader classloader) {
            fSerializer = new SerializeableSerializer<Object[]>(classloader);
        }
    
        /**
         * Packs the entry into a three-slot array: estimated total, token UUID string and the
         * marshalled Result strings; deserialize reads the slots back in the same order.
         */
        public byte[] serialize(Results value) throws DistributedOperationException {
            Object[] data = new Object[3];
            data[0] = value.getEstimatedTotal();
            data[1] = value.getToken().getUuidValue();
            data[2] = serializeResults(value.getResults());
            return fSerializer.serialize(data);
        }

        public Results deserialize(byte[] serialized) throws DistributedOperationException {
            Object[] data = fSerializer.deserialize(serialized);
            int estimatedTotal = (Integer) data[0];
            UUID token = UUID.valueOf((String) data[1]);
            List<Result> results = deserializeResults((String[]) data[2]);
            return new Results(token, results, estimatedTotal);
        }
        
        private String[] serializeResults(Result[] value) {
            String[] result;
            // A null or empty Result array becomes an empty string array, which deserializeResults
            // turns back into an empty list.
            if (value == null || value.length == 0) {
                result = new String[0];
            } else {
                result = new String[value.length];
                EObjectMarshaller marshaller = 
                    (EObjectMarshaller) MarshalFactory.eINSTANCE.getMarshaller(ComplexTypeMarshaller.class);
                for (int idx = 0; idx < value.length; idx++) {
                    Result cur = value[idx];
                    try {
                        String buf = marshaller.marshalObjectToString(cur);
                        result[idx] = buf;
                    } catch (MarshallingException e) {
                        // A Result that fails to marshal is logged and its slot is left null
                        // instead of failing the whole entry.
                        WorkItemServicePlugin.getDefault().log(e.getMessage(), e);
                    }
                }
            }
            return result;
        }
        
        private List<Result> deserializeResults(String[] serialized) {
            List<Result> result = new LinkedList<Result>();
            if (serialized != null && serialized.length > 0) {
                EObjectMarshaller marshaller = 
                    (EObjectMarshaller) MarshalFactory.eINSTANCE.getMarshaller(ComplexTypeMarshaller.class);
                for (String cur : serialized) {
                    try {
                        Object data = marshaller.demarshalInputStreamToObject(
                                new ByteArrayInputStream(cur.getBytes(Charset.forName("UTF-8"))));
                        result.add((Result) data);
                    } catch (MarshallingException e) {
                        // A string that fails to demarshal is logged and dropped, so the list can
                        // be shorter than the array.
                        WorkItemServicePlugin.getDefault().log(e.getMessage(), e);
                    }
                }
            }
            return result;
        }
    }

    /**
     * The map and the order list are named baseName plus ".cache" and ".lru", so caches sharing a
     * service need distinct base names.
     */
    public LRUCache(int cacheSize, IDistributedOperationService service, String baseName, IDistributedMap.Serializer<K, String> keySerializer)
            throws TeamRepositoryException {
		if(cacheSize < 0)
			cacheSize = DEFAULT_CACHE_SIZE;
		if(cacheSize == 0) {
		    cache = null;
		    lru = null;
		    lruCapacity = 0;
		} else {
	        ClassLoader classLoader = getClass().getClassLoader();
	        this.cache = service.getMap(baseName + ".cache", keySerializer, new ResultsSerializer(classLoader));
			this.lruCapacity = cacheSize;
			this.lru = service.getValueHolder(baseName + ".lru", new SerializeableSerializer<ArrayListWithIdentity<K>>(classLoader));
			// Seeds an empty order list only if none exists yet, so a list already built by
			// another node is kept.
			this.lru.compareAndSet(null, new ArrayListWithIdentity<K>(lruCapacity));
		}
	}

	/**
	 * Check if there is a cache entry for this cacheKey, does not update all and thereby not keep the entry
	 * @param cacheKey
	 * @return true if there is a cache entry for the cache key
	 * @throws TeamRepositoryException
	 */
	public boolean isResultCached(K cacheKey) throws TeamRepositoryException {
		// Reads the map only and leaves the order list alone, so checking a key does not make it
		// less likely to be evicted.
		boolean cacheHit = false;
		if (cacheKey != null && !isCacheDisabled()) {
			Results cachedResults = cache.get(cacheKey);
			cacheHit = (cachedResults != null);
		}
		return cacheHit;
	}

	/**
	 * get cached results and keep them fresh in the cache
	 * @param cacheKey
	 * @return the cached results, or null if there are none
	 * @throws TeamRepositoryException
	 */
	public Results getResultsFromCache(K cacheKey) throws TeamRepositoryException {
	    if (isCacheDisabled()) {
	        return null;
	    }
		Results results = null;
		
        // The order list decides a hit: the map is read only when the key was found and moved to
        // the newest position.
        boolean updated = touchEntry(cacheKey);
        if (updated) {
            results = cache.get(cacheKey);
        }
		return results;
	}

    /**
     * Moves key to the end of the order list and returns true, or returns false without writing if
     * the key is absent; for example [a, b, c] touched with a becomes [b, c, a].
     */
    private boolean touchEntry(K key) throws TeamRepositoryException {
        
        while (true) {
            ArrayListWithIdentity<K> oldLRU = lru.get();
            ArrayListWithIdentity<K> newLRU = new ArrayListWithIdentity<K>(oldLRU);

            if (newLRU.remove(key)) {
                newLRU.add(key);
                // A failed compareAndSet means the list changed meanwhile, so the loop rereads it
                // and tries again.
                if (lru.compareAndSet(oldLRU, newLRU)) {
                    return true;
                }
            } else {
                return false;
            }
        }
    }
	
	/**
	 * Appends newKey and, when the list is already full, removes the oldest key and returns it;
	 * with capacity 3, [a, b, c] plus d becomes [b, c, d] and returns a.
	 */
	private K addLRUEntry(K newKey) throws TeamRepositoryException {
        while(true) {
            K removedEntry = null;
            ArrayListWithIdentity<K> oldLRU = lru.get();
            ArrayListWithIdentity<K> newLRU = new ArrayListWithIdentity<K>(oldLRU);
            if (oldLRU.size() == lruCapacity)
                removedEntry = newLRU.remove(0);
            newLRU.add(newKey);
            if (lru.compareAndSet(oldLRU, newLRU)) {
                return removedEntry;
            }
        }
	}

	/**
	 * Cache the results associated with this key
	 * @param cacheKey
	 * @param data
	 * @throws TeamRepositoryException
	 */
	public Results cacheResult(K cacheKey, Results data) throws TeamRepositoryException {
	    // An existing key gets its value replaced without changing its place in the order list,
	    // and null is returned.
	    Results removedEntry = null;
	    if (isCacheDisabled()) {
	        return removedEntry;
	    }
        Results result = cache.get(cacheKey);
        if (result != null) {
            cache.replace(cacheKey, result, data);
            return removedEntry;
        }
        // else there is no entry, make a new one and add the cache entry
        cache.putIfAbsent(cacheKey, data);
        // A new key is added to the order list, and any key pushed out has its results removed
        // from the map and returned.
        K removedkey = addLRUEntry(cacheKey);
        if (removedkey != null) {
            return cache.remove(removedkey);
        }
	    return null;
	}

	/**
	 * isCacheDisabled returns true if the cache size
	 * that is set for this cache is zero.
	 * 
	 * @return true if cacheSize is zero
	 */
	public boolean isCacheDisabled() {
	    // lruCapacity is zero only when the constructor was given a size of zero.
	    if(lruCapacity == 0)
	        return true;
	    return false;
	}
	
	/**
	 * List that has identity of comparison so that equals will fail if the lists are different
	 * objects
	 *
	 * @param <E>
	 */
    public static class ArrayListWithIdentity<E> extends ArrayList<E> {
        private static final long serialVersionUID = 7474782541794216963L;
        /**
         * Generated per instance, including copies made with the collection constructor, so a copy
         * never equals the list it was copied from.
         */
        private final UUID id = UUID.generate();
        
        public ArrayListWithIdentity(Collection<? extends E> c) {
            super(c);
        }
        
        public ArrayListWithIdentity(int initialCapacity) {
            super(initialCapacity);
        }
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            // Mixes the id into the list hash so it stays consistent with equals, which also
            // compares ids.
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            // If the parent says we aren't equal this will always be false
            if (!super.equals(obj))
                return false;
            if (getClass() != obj.getClass())
                return false;
            ArrayListWithIdentity<E> other = (ArrayListWithIdentity<E>) obj;
            if (id == null) {
                if (other.id != null)
                    return false;
            } else if (!id.equals(other.id))
                return false;
            return true;
        }

    }

}
