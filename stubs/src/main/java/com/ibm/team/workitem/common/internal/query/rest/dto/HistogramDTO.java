// Stand-in for the host platform's HistogramDTO: the counts of a query's results grouped by the values of an attribute.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class HistogramDTO {

	private int fTotalCount;
	private AttributeDTO fAttribute;
	private String fQueryItemId;
	private final java.util.List<GroupCountDTO> fCounts = new java.util.ArrayList<GroupCountDTO>();
	private final java.util.List<StatusDTO> fProblems = new java.util.ArrayList<StatusDTO>();

	public int getTotalCount() {
		return fTotalCount;
	}

	public void setTotalCount(int totalCount) {
		fTotalCount = totalCount;
	}

	public AttributeDTO getAttribute() {
		return fAttribute;
	}

	public void setAttribute(AttributeDTO attribute) {
		fAttribute = attribute;
	}

	public String getQueryItemId() {
		return fQueryItemId;
	}

	public void setQueryItemId(String queryItemId) {
		fQueryItemId = queryItemId;
	}

	/** The count of each group (a list to add to). */
	public java.util.List<GroupCountDTO> getCounts() {
		return fCounts;
	}

	public java.util.List<StatusDTO> getProblems() {
		return fProblems;
	}
}
