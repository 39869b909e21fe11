// Stand-in for the host platform's ChangeDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

import java.sql.Timestamp;

public class ChangeDTO extends ContentDTO {

	private Timestamp fModifiedDate;
	private ContributorDTO fModifiedBy;


	public void setModifiedDate(Timestamp arg0) {
		this.fModifiedDate = arg0;
	}

	public Timestamp getModifiedDate() {
		return fModifiedDate;
	}

	public void setModifiedBy(ContributorDTO arg0) {
		this.fModifiedBy = arg0;
	}

	public ContributorDTO getModifiedBy() {
		return fModifiedBy;
	}
}
