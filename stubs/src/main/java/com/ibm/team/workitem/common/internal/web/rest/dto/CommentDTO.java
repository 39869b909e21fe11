// Stand-in for the host platform's CommentDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

import java.sql.Timestamp;

public class CommentDTO extends ContentDTO {

	private ContributorDTO fCreator;
	private Timestamp fCreationDate;


	public void setCreator(ContributorDTO arg0) {
		this.fCreator = arg0;
	}

	public void setCreationDate(Timestamp arg0) {
		this.fCreationDate = arg0;
	}

	public ContributorDTO getCreator() {
		return fCreator;
	}

	public Timestamp getCreationDate() {
		return fCreationDate;
	}
}
