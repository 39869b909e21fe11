// Stand-in for the host platform's CollectionUtils: helpers for collections.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.process.common.IProjectArea;
import java.util.List;

public abstract class CollectionUtils {

	/** The elements' strings joined by the separator. */
	public static String join(java.util.Collection<?> elements, String separator) {
		StringBuilder result = new StringBuilder();
		for (Object element : elements) {
			if (result.length() > 0)
				result.append(separator);
			result.append(element);
		}
		return result.toString();
	}

	/** A new list of the elements that are not null, typed as the caller expects them. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> removeNulls(List<?> list) {
		List<T> result = new java.util.ArrayList<T>((List<T>) list);
		result.removeAll(java.util.Collections.singleton(null));
		return result;
	}

	public static boolean contains(java.util.Collection<?> elements, Object element) {
		return elements != null && elements.contains(element);
	}
}
