// Stand-in for the host platform's ApprovalDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class ApprovalDTO {

	private ContributorDTO fApprover;
	private String fState;


	public void setApprover(ContributorDTO arg0) {
		this.fApprover = arg0;
	}

	public ContributorDTO getApprover() {
		return fApprover;
	}

	public void setState(String arg0) {
		this.fState = arg0;
	}

	public String getState() {
		return fState;
	}
}
