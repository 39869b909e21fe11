// Stand-in for the host platform's ResultSetDTO: a page of query results, its headers, rows, totals and problems.
package com.ibm.team.workitem.common.internal.query.rest.dto;

/**
 * Keeps values in plain fields and ArrayLists, without EMF notification; the limit and start index
 * are stored as any Object and read back as int, giving 0 when the stored value is not a Number.
 */
public class ResultSetDTO {

	private int fTotalCount;
	private String fToken;
	private Object fEstimatedTotal;
	private Object fLimit;
	private Object fStartIndex;
	private final java.util.List<ResultRowDTO> fRows = new java.util.ArrayList<ResultRowDTO>();
	private final java.util.List<ColumnHeaderDTO> fHeaders = new java.util.ArrayList<ColumnHeaderDTO>();


	public java.util.List<ResultRowDTO> getRows() {
		return fRows;
	}

	public void setTotalCount(int arg0) {
		this.fTotalCount = arg0;
	}

	public void setToken(String arg0) {
		this.fToken = arg0;
	}

	public java.util.List<ColumnHeaderDTO> getHeaders() {
		return fHeaders;
	}

	public void setEstimatedTotal(Object arg0) {
		this.fEstimatedTotal = arg0;
	}

	public Object getEstimatedTotal() {
		return fEstimatedTotal;
	}

	public void setLimit(Object arg0) {
		this.fLimit = arg0;
	}

	public void setStartIndex(Object arg0) {
		this.fStartIndex = arg0;
	}

	public int getTotalCount() {
		return fTotalCount;
	}

	public String getToken() {
		return fToken;
	}

	public int getStartIndex() {
		return fStartIndex instanceof Number ? ((Number) fStartIndex).intValue() : 0;
	}

	public int getLimit() {
		return fLimit instanceof Number ? ((Number) fLimit).intValue() : 0;
	}

	private final java.util.List<StatusDTO> fProblems = new java.util.ArrayList<StatusDTO>();

	public java.util.List<StatusDTO> getProblems() {
		return fProblems;
	}
}
