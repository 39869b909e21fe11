// Stand-in for the host platform's TextSearch: a full-text query request for work items matching a text pattern.
package com.ibm.team.workitem.common.internal.search;

public abstract class TextSearch extends QueryRequest {

	private String fPattern;

	public String getPattern() {
		return fPattern;
	}

	public void setPattern(String arg0) {
		fPattern = arg0;
	}
}
