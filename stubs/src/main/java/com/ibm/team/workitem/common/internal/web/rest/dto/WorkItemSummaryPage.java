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
}
