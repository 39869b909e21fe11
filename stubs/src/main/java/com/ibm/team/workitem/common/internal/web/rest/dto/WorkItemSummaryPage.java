// Stand-in for the host platform's WorkItemSummaryPage: a bean for one page of work item summaries of a text query.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class WorkItemSummaryPage implements com.ibm.team.workitem.common.internal.rest.IWorkItemSummaryPage {

	private int fStartIndex;
	private int fTotalQueryResultCount;
	private final java.util.List<WorkItemSummaryDTO> fWorkItemSummaryDTOs = new java.util.ArrayList<WorkItemSummaryDTO>();

	public void setStartIndex(int arg0) {
		this.fStartIndex = arg0;
	}

	public int getStartIndex() {
		return fStartIndex;
	}

	public void setTotalQueryResultCount(int arg0) {
		this.fTotalQueryResultCount = arg0;
	}

	public int getTotalQueryResultCount() {
		return fTotalQueryResultCount;
	}

	public java.util.List<WorkItemSummaryDTO> getWorkItemSummaryDTOs() {
		return fWorkItemSummaryDTOs;
	}

	private com.ibm.team.repository.common.UUID fResultToken;
	private final java.util.List<com.ibm.team.workitem.common.internal.query.rest.dto.StatusDTO> fProblems = new java.util.ArrayList<com.ibm.team.workitem.common.internal.query.rest.dto.StatusDTO>();

	public void setResultToken(com.ibm.team.repository.common.UUID resultToken) {
		fResultToken = resultToken;
	}

	public String getResultToken() {
		return fResultToken == null ? null : fResultToken.getUuidValue();
	}

	public java.util.List<com.ibm.team.workitem.common.internal.query.rest.dto.StatusDTO> getProblems() {
		return fProblems;
	}
}
