// Stand-in for the host platform's SimilaritySearch: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.search;

public abstract class SimilaritySearch extends QueryRequest {

	public String getSummary() {
		return null;
	}

	public String getDescription() {
		return null;
	}
}
