// Stand-in for the host platform's MultiSaveParameterDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

import java.util.List;

public class MultiSaveParameterDTO {

	public List<SaveParameterDTO> getSaveParameters() {
		return null;
	}
}
