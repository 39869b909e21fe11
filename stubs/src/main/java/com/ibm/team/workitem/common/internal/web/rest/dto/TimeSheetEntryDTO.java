// Stand-in for the host platform's TimeSheetEntryDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;


public abstract class TimeSheetEntryDTO {

	public void setItemId(String arg0) {
		}

	public void setTimeCode(String arg0) {
		}

	public void setWorkType(Object arg0) {
		}

	public void setStartDate(Object arg0) {
		}

	public void setTimeCodeId(Object arg0) {
		}
}
