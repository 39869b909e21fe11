// Stand-in for the host platform's ThreeWayDiffReport: the three-way merge of a state proposed for save from a base state with the current state, field by field.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IAuditable;

public abstract class ThreeWayDiffReport {

	private static final Object CONFLICT = new Object();

	/**
	 * Merges into the outgoing state (proposed from the base state) what the incoming (current) state
	 * changed since the base, field by field up to the EMF object: a value that only the incoming state
	 * changed (the state id too, so that the outgoing state follows the current one) is taken; one that
	 * both changed differently is a conflict, unless both only added comments, or changed other
	 * elements of a set or other keys of a map (custom attributes). Answers whether it merged; on a conflict the
	 * outgoing state is left as it was.
	 */
	public static boolean mergeAutomatically(IAuditable base, IAuditable outgoing, IAuditable incoming) {
		if (!(outgoing instanceof org.eclipse.emf.ecore.impl.EObjectImpl) || base.getClass() != outgoing.getClass() || incoming.getClass() != outgoing.getClass())
			return false;
		java.util.Map<java.lang.reflect.Field, Object> merged = new java.util.HashMap<java.lang.reflect.Field, Object>();
		try {
			for (Class<?> type = outgoing.getClass(); type != org.eclipse.emf.ecore.impl.EObjectImpl.class; type = type.getSuperclass())
				for (java.lang.reflect.Field field : type.getDeclaredFields())
					if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						Object value = merge(field.get(base), field.get(outgoing), field.get(incoming));
						if (value == CONFLICT)
							return false;
						merged.put(field, value);
					}
			for (java.util.Map.Entry<java.lang.reflect.Field, Object> entry : merged.entrySet())
				entry.getKey().set(outgoing, entry.getValue());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private static Object merge(Object base, Object outgoing, Object incoming) {
		if (java.util.Objects.equals(incoming, base) || java.util.Objects.equals(outgoing, incoming))
			return outgoing;
		if (java.util.Objects.equals(outgoing, base))
			return incoming;
		if (added(base, outgoing) && added(base, incoming)) { // the incoming list, then what the outgoing one added
			java.util.List<Object> list = new java.util.ArrayList<Object>((java.util.List<?>) incoming);
			list.addAll(((java.util.List<?>) outgoing).subList(((java.util.List<?>) base).size(), ((java.util.List<?>) outgoing).size()));
			return list;
		}
		if (base instanceof java.util.Set && outgoing instanceof java.util.Set && incoming instanceof java.util.Set) { // the incoming set with the outgoing one's additions and removals
			java.util.Set<Object> set = new java.util.HashSet<Object>((java.util.Set<?>) incoming);
			for (Object each : (java.util.Set<?>) outgoing)
				if (!((java.util.Set<?>) base).contains(each))
					set.add(each);
			set.removeIf(each -> ((java.util.Set<?>) base).contains(each) && !((java.util.Set<?>) outgoing).contains(each));
			return set;
		}
		if (!(base instanceof java.util.Map && outgoing instanceof java.util.Map && incoming instanceof java.util.Map))
			return CONFLICT;
		java.util.Map<Object, Object> map = new java.util.HashMap<Object, Object>((java.util.Map<?, ?>) incoming); // key by key
		java.util.Set<Object> keys = new java.util.HashSet<Object>(((java.util.Map<?, ?>) base).keySet());
		keys.addAll(((java.util.Map<?, ?>) outgoing).keySet());
		for (Object key : keys) {
			Object value = merge(((java.util.Map<?, ?>) base).get(key), ((java.util.Map<?, ?>) outgoing).get(key), ((java.util.Map<?, ?>) incoming).get(key));
			if (value == CONFLICT)
				return CONFLICT;
			if (value == null)
				map.remove(key);
			else
				map.put(key, value);
		}
		return map;
	}

	/** Whether the list of comments holds the base list's comments first, and more. */
	private static boolean added(Object base, Object list) {
		return base instanceof java.util.List && list instanceof java.util.List && ((java.util.List<?>) list).size() > ((java.util.List<?>) base).size()
				&& ((java.util.List<?>) list).get(0) instanceof com.ibm.team.workitem.common.model.IComment && ((java.util.List<?>) list).subList(0, ((java.util.List<?>) base).size()).equals(base);
	}
}
