// Stand-in for the host platform's ApprovalDescriptorDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

import java.sql.Timestamp;

public abstract class ApprovalDescriptorDTO {

	public void setId(Integer arg0) {
		}

	public void setName(String arg0) {
		}

	public void setDueDate(Timestamp arg0) {
		}

	public void setApprovalType(String arg0) {
		}

	public void setCumulativeState(String arg0) {
		}

	public Object getApprovals() {
		return null;
	}
}
