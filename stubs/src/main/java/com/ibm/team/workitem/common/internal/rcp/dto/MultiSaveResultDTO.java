// Stand-in for the host platform's MultiSaveResultDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

import java.util.List;
import org.eclipse.core.runtime.IStatus;

public class MultiSaveResultDTO {

	public List<SaveResultDTO> getSaveResults() {
		return null;
	}

	public IStatus getStatus() {
		return null;
	}

	public boolean isConflictingUpdate() {
		return false;
	}

	public boolean isSuccessful() {
		return false;
	}
}
