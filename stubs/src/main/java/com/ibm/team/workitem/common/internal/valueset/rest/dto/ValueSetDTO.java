// Stand-in for the host platform's ValueSetDTO: a bean for the values an attribute may take, with the status of the call.
package com.ibm.team.workitem.common.internal.valueset.rest.dto;

import com.ibm.team.workitem.common.internal.query.rest.dto.StatusDTO;

public class ValueSetDTO {

	private final java.util.List<com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO> fValueSet = new java.util.ArrayList<com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO>();
	private StatusDTO fStatus;

	public java.util.List<com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO> getValueSet() {
		return fValueSet;
	}

	public void setStatus(StatusDTO arg0) {
		this.fStatus = arg0;
	}

	public StatusDTO getStatus() {
		return fStatus;
	}
}
