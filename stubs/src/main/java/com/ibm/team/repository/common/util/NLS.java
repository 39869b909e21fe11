// Stand-in for the host platform's message formatting helper: binds {0}, {1}, ... to the given values,
// where a trailing Object[] stands for the rest of the values (and a first one, before an empty rest, for all), and any other array
// value is shown as the list of its elements; hands on to the OSGi NLS of Maven Central.
package com.ibm.team.repository.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NLS {

	public static String bind(String message, Object... bindings) {
		List<Object> values = new ArrayList<Object>(Arrays.asList(bindings));
		if (!values.isEmpty() && values.get(values.size() - 1) instanceof Object[])
			values.addAll(Arrays.asList((Object[]) values.remove(values.size() - 1)));
		if (values.size() == 1 && values.get(0) instanceof Object[]) // the values given as the first binding, none after them
			values = new ArrayList<Object>(Arrays.asList((Object[]) values.get(0)));
		values.replaceAll(value -> value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
		return org.eclipse.osgi.util.NLS.bind(message, values.toArray());
	}
}
