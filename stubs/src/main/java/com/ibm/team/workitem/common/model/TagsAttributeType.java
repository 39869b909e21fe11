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
}
