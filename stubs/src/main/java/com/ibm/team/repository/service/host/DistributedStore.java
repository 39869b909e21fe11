// Stand-in for the host platform's distributed operation service (IDistributedOperationService through
// PlatformProxy): the host runs as one node, so its named maps and value holders live in memory here.
// Note for other developers: add a public method (add only) when a caller needs one.
package com.ibm.team.repository.service.host;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DistributedStore {

	private final Map<String, Values> fMaps = new ConcurrentHashMap<String, Values>();
	private final Map<String, Holder> fHolders = new ConcurrentHashMap<String, Holder>();

	/** One named map; its entries stay with the host. */
	public static class Values {
		private final Map<Object, Object> fEntries = new ConcurrentHashMap<Object, Object>();

		public Object get(Object key) {
			return fEntries.get(key);
		}

		public Object remove(Object key) {
			return fEntries.remove(key);
		}

		public boolean replace(Object key, Object oldValue, Object newValue) {
			return fEntries.replace(key, oldValue, newValue);
		}

		public Object putIfAbsent(Object key, Object value) {
			return fEntries.putIfAbsent(key, value);
		}

		public void put(Object key, Object value) {
			fEntries.put(key, value);
		}

		public void destroy() {
			fEntries.clear();
		}
	}

	/** One named value. */
	public static class Holder {
		private Object fValue;

		public synchronized Object get() {
			return fValue;
		}

		public synchronized boolean compareAndSet(Object expected, Object value) {
			if (!Objects.equals(fValue, expected))
				return false;
			fValue = value;
			return true;
		}

		public synchronized void destroy() {
			fValue = null;
		}
	}

	public Values getMap(String name, Object keySerializer, Object valueSerializer) {
		return fMaps.computeIfAbsent(name, n -> new Values());
	}

	public Holder getValueHolder(String name, Object valueSerializer) {
		return fHolders.computeIfAbsent(name, n -> new Holder());
	}

	public boolean isInCluster() {
		return false;
	}
}
