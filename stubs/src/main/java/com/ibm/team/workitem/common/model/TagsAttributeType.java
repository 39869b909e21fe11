// Stand-in for the host platform's TagsAttributeType: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import java.util.List;

public abstract class TagsAttributeType {

	/** The tags of the text as normalizeTags gives them, as a list. */
	public static List<String> parseTags(String arg0) {
		String normalized = normalizeTags(arg0 == null ? "" : arg0); //$NON-NLS-1$
		return normalized.isEmpty() ? new java.util.ArrayList<String>() : new java.util.ArrayList<String>(java.util.Arrays.asList(normalized.split(", "))); //$NON-NLS-1$
	}

	public static Object normalizeTags(Object arg0) {
		return null;
	}

	/** The tags of the text, trimmed and lower case, without repeats, joined by ", ". */
	public static String normalizeTags(String tags) {
		java.util.Set<String> result = new java.util.LinkedHashSet<String>();
		for (String tag : tags.split("[,\\s]+")) { //$NON-NLS-1$
			if (!tag.isEmpty())
				result.add(tag.toLowerCase());
		}
		return String.join(", ", result); //$NON-NLS-1$
	}
}
