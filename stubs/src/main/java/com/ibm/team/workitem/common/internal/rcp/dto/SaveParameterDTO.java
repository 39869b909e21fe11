// Stand-in for the host platform's SaveParameterDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

import com.ibm.team.repository.common.IAuditable;

public class SaveParameterDTO {

	public IAuditable getAuditable() {
		return null;
	}

	public void setAuditable(IAuditable arg0) {
		}

	public Object getCreatedLinks() {
		return null;
	}

	public Object getDeletedLinks() {
		return null;
	}

	public Object getWorkflowAction() {
		return null;
	}

	public Object getAttachments() {
		return null;
	}

	public Object getDeletedAttachments() {
		return null;
	}

	public Object getAdditionalSaveParameters() {
		return null;
	}
}
