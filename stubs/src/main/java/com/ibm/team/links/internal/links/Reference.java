// Stand-in for the host platform's Reference: declared from the calls that the work item service makes.
package com.ibm.team.links.internal.links;

public abstract class Reference {

	public Object setComment(String arg0) {
		return null;
	}
}
