// Stand-in for the host platform's SeparatedStringList: a list of values kept as one string, each value between separators ("|a|b|", as the tag patterns "%|tag|%" read it), with a separator in a value escaped.
package com.ibm.team.workitem.common.internal.util;

import java.util.Collection;

public class SeparatedStringList extends java.util.AbstractCollection<String> {

	private final java.util.List<String> fValues = new java.util.ArrayList<String>();

	public SeparatedStringList() {
	}

	/** The list of the separated values in the text. */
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

	/** The values, each between separators ("|a|b|"); nothing for no values. */
	public String getSeparatedString() {
		StringBuilder separated = new StringBuilder();
		for (String value : fValues)
			separated.append(SEPARATOR).append(escape(value));
		return separated.length() == 0 ? "" : separated.append(SEPARATOR).toString(); //$NON-NLS-1$
	}

	private static final char SEPARATOR = '|';

	public static String toCommaSeparatedValue(Collection<?> values) {
		return values.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(",")); //$NON-NLS-1$
	}

	public static void parse(Collection<String> values, String separated) {
		if (separated == null || separated.length() == 0)
			return;
		for (String value : separated.split("(?<!\\\\)\\|")) { // at a separator that is not escaped //$NON-NLS-1$
			if (value.trim().length() > 0)
				values.add(value.trim().replace("\\|", "|").replace("\\\\", "\\")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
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
		return value.replace("\\", "\\\\").replace("|", "\\|"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
