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

	public String getItemId() {
		return fItemId;
	}

	public void setTimeCode(String arg0) {
		this.fTimeCode = arg0;
	}

	public String getTimeCode() {
		return fTimeCode;
	}

	public void setWorkType(Object arg0) {
		this.fWorkType = arg0;
	}

	public Object getWorkType() {
		return fWorkType;
	}

	public void setStartDate(Object arg0) {
		this.fStartDate = arg0;
	}

	public Object getStartDate() {
		return fStartDate;
	}

	public void setTimeCodeId(Object arg0) {
		this.fTimeCodeId = arg0;
	}

	public Object getTimeCodeId() {
		return fTimeCodeId;
	}

	public void setCreator(ContributorDTO arg0) {
		this.fCreator = arg0;
	}

	public ContributorDTO getCreator() {
		return fCreator;
	}

	private long fTimeSpent;

	public void setTimeSpent(long value) {
		fTimeSpent = value;
	}

	public long getTimeSpent() {
		return fTimeSpent;
	}
}
