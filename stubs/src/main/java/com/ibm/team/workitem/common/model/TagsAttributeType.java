// Stand-in for the host platform's TagsAttributeType: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import java.util.List;

public abstract class TagsAttributeType {

	public static List<String> parseTags(String arg0) {
		return null;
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
