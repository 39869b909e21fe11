// Stand-in for the host platform's MultiSaveParameterDTO: the items of one save operation, each with its save parameter.
package com.ibm.team.workitem.common.internal.rcp.dto;

import java.util.ArrayList;
import java.util.List;

public class MultiSaveParameterDTO {

	private final List<SaveParameterDTO> fSaveParameters = new ArrayList<SaveParameterDTO>();

	public List<SaveParameterDTO> getSaveParameters() {
		return fSaveParameters;
	}
}
