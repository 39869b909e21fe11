// Stand-in for the host platform's MultiSaveParameterDTO: the items of one save operation, each with its save parameter, and whether a client's importer sends it (an import).
package com.ibm.team.workitem.common.internal.rcp.dto;

import java.util.ArrayList;
import java.util.List;

public class MultiSaveParameterDTO {

	private final List<SaveParameterDTO> fSaveParameters = new ArrayList<SaveParameterDTO>();

	public List<SaveParameterDTO> getSaveParameters() {
		return fSaveParameters;
	}

	private boolean fImport;

	/** Whether the save is an import, as a client's importer marks its save request. */
	public boolean isImport() {
		return fImport;
	}

	public void setImport(boolean value) {
		fImport = value;
	}
}
