// Stand-in for the host platform's TimeSheetEntryDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;


public class TimeSheetEntryDTO {

	private String fItemId;
	private String fTimeCode;
	private Object fWorkType;
	private Object fStartDate;
	private Object fTimeCodeId;
	private ContributorDTO fCreator;


	public void setItemId(String arg0) {
		this.fItemId = arg0;
	}

	public void setTimeCode(String arg0) {
		this.fTimeCode = arg0;
	}

	public void setWorkType(Object arg0) {
		this.fWorkType = arg0;
	}

	public void setStartDate(Object arg0) {
		this.fStartDate = arg0;
	}

	public void setTimeCodeId(Object arg0) {
		this.fTimeCodeId = arg0;
	}

	public void setCreator(ContributorDTO arg0) {
		this.fCreator = arg0;
	}

	private long fTimeSpent;

	public void setTimeSpent(long value) {
		fTimeSpent = value;
	}

	public long getTimeSpent() {
		return fTimeSpent;
	}
}
