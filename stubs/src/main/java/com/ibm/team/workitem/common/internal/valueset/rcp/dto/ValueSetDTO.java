// Stand-in for the host platform's ValueSetDTO: the literals of an attribute's value set and the status of computing them.
package com.ibm.team.workitem.common.internal.valueset.rcp.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;

public class ValueSetDTO {

	private final List<LiteralDTO> fValueSet = new ArrayList<LiteralDTO>();
	private StatusResultDTO fStatus;

	public List<LiteralDTO> getValueSet() {
		return fValueSet;
	}

	public StatusResultDTO getStatus() {
		return fStatus;
	}

	public void setStatus(StatusResultDTO status) {
		fStatus = status;
	}
}
