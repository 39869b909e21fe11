// Stand-in for the host platform's ItemHandleAwareHashSet: a set in which item handles count as equal when they name the same item (by item id).
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ItemHandleAwareHashSet<T> extends AbstractSet<T> {

	private final Map<Object, T> fElements = new LinkedHashMap<Object, T>();

	public ItemHandleAwareHashSet() {
	}

	public ItemHandleAwareHashSet(Collection<? extends T> elements) {
		addAll(elements);
	}

	static Object key(Object element) {
		return element instanceof IItemHandle ? ((IItemHandle) element).getItemId() : element;
	}

	@Override
	public boolean add(T element) {
		Object key = key(element);
		if (fElements.containsKey(key))
			return false;
		fElements.put(key, element);
		return true;
	}

	@Override
	public boolean contains(Object element) {
		return fElements.containsKey(key(element));
	}

	@Override
	public boolean remove(Object element) {
		return fElements.remove(key(element)) != null;
	}

	@Override
	public Iterator<T> iterator() {
		return fElements.values().iterator();
	}

	@Override
	public int size() {
		return fElements.size();
	}

	public List<T> toList() {
		return new ArrayList<T>(fElements.values());
	}
}
