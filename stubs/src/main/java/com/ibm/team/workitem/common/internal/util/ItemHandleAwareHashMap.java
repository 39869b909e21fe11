// Stand-in for the host platform's ItemHandleAwareHashMap: a map whose item handle keys count as equal when they name the same item (by item id).
package com.ibm.team.workitem.common.internal.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ItemHandleAwareHashMap<K, V> extends AbstractMap<K, V> {

	private final Map<Object, Map.Entry<K, V>> fEntries = new LinkedHashMap<Object, Map.Entry<K, V>>();

	public static <K, V> ItemHandleAwareHashMap<K, V> empty() {
		return new ItemHandleAwareHashMap<K, V>();
	}

	@Override
	public V put(K key, V value) {
		Map.Entry<K, V> old = fEntries.put(ItemHandleAwareHashSet.key(key), new SimpleEntry<K, V>(key, value));
		return old == null ? null : old.getValue();
	}

	@Override
	public V get(Object key) {
		Map.Entry<K, V> entry = fEntries.get(ItemHandleAwareHashSet.key(key));
		return entry == null ? null : entry.getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return fEntries.containsKey(ItemHandleAwareHashSet.key(key));
	}

	@Override
	public V remove(Object key) {
		Map.Entry<K, V> old = fEntries.remove(ItemHandleAwareHashSet.key(key));
		return old == null ? null : old.getValue();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return fEntries.values().iterator();
			}

			@Override
			public int size() {
				return fEntries.size();
			}
		};
	}
}
