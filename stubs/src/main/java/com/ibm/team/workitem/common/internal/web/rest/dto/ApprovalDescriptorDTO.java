// Stand-in for the host platform's ApprovalDescriptorDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

import java.sql.Timestamp;

/**
 * Bean for an approval descriptor; approvals are added through getApprovals, which returns the one
 * live list the bean holds.
 */
public class ApprovalDescriptorDTO {

	private Integer fId;
	private String fName;
	private Timestamp fDueDate;
	private String fApprovalType;
	private String fCumulativeState;
	private final java.util.List<ApprovalDTO> fApprovals = new java.util.ArrayList<ApprovalDTO>();


	public void setId(Integer arg0) {
		this.fId = arg0;
	}

	public Integer getId() {
		return fId;
	}

	public void setName(String arg0) {
		this.fName = arg0;
	}

	public String getName() {
		return fName;
	}

	public void setDueDate(Timestamp arg0) {
		this.fDueDate = arg0;
	}

	public Timestamp getDueDate() {
		return fDueDate;
	}

	public void setApprovalType(String arg0) {
		this.fApprovalType = arg0;
	}

	public String getApprovalType() {
		return fApprovalType;
	}

	public void setCumulativeState(String arg0) {
		this.fCumulativeState = arg0;
	}

	public String getCumulativeState() {
		return fCumulativeState;
	}

	public java.util.List<ApprovalDTO> getApprovals() {
		return fApprovals;
	}
}
