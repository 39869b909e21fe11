// Stand-in for the host platform's SeparatedStringList: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import java.util.Collection;

public class SeparatedStringList extends java.util.AbstractCollection<String> {

	private final java.util.List<String> fValues = new java.util.ArrayList<String>();

	public SeparatedStringList() {
	}

	/** The list of the comma separated values in the text. */
	public SeparatedStringList(String separated) {
		parse(fValues, separated);
	}

	/** The list of the given values. */
	public SeparatedStringList(Collection<String> values) {
		fValues.addAll(values);
	}

	@Override
	public boolean add(String value) {
		return fValues.add(value);
	}

	@Override
	public int size() {
		return fValues.size();
	}

	public String getSeparatedString() {
		return toCommaSeparatedValue(fValues);
	}

	public static String toCommaSeparatedValue(Collection<?> values) {
		return values.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(",")); //$NON-NLS-1$
	}

	public static void parse(Collection<String> values, String separated) {
		if (separated == null || separated.length() == 0)
			return;
		for (String value : separated.split(",")) { //$NON-NLS-1$
			if (value.trim().length() > 0)
				values.add(value.trim());
		}
	}

	public boolean contains(String value) {
		return fValues.contains(value);
	}

	@Override
	public java.util.Iterator<String> iterator() {
		return fValues.iterator();
	}

	/** The value with the list's separator and the escape character escaped by a backslash. */
	public static String escape(String value) {
		return value.replace("\\", "\\\\").replace(",", "\\,"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
