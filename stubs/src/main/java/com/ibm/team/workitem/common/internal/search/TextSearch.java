// Stand-in for the host platform's TextSearch: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.search;

public abstract class TextSearch {

	public String getPattern() {
		return null;
	}
}
