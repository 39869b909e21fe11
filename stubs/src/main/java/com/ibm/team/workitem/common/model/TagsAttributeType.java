// Stand-in for the host platform's TagsAttributeType: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public abstract class TagsAttributeType {

	public Object parseTags(String arg0) {
		return null;
	}
}
