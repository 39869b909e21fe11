// Stand-in for the host platform's MultiSaveResultDTO: the result of saving several items at once: one result per item and the overall status.
package com.ibm.team.workitem.common.internal.rcp.dto;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MultiSaveResultDTO {

	private final List<SaveResultDTO> fSaveResults = new ArrayList<SaveResultDTO>();
	private IStatus fStatus = Status.OK_STATUS;
	private boolean fConflictingUpdate;

	public List<SaveResultDTO> getSaveResults() {
		return fSaveResults;
	}

	public IStatus getStatus() {
		return fStatus;
	}

	public void setStatus(IStatus status) {
		fStatus = status;
	}

	/** Whether an item was changed by someone else: flagged, or a result holds a reconcile report. */
	public boolean isConflictingUpdate() {
		for (SaveResultDTO result : fSaveResults)
			if (result.getReconcileReport() != null)
				return true;
		return fConflictingUpdate;
	}

	public void setConflictingUpdate(boolean conflictingUpdate) {
		fConflictingUpdate = conflictingUpdate;
	}

	/** No conflict, and neither the overall status nor any item's result is an error. */
	public boolean isSuccessful() {
		for (SaveResultDTO result : fSaveResults)
			if (result.getSeverity() >= IStatus.ERROR)
				return false;
		return !isConflictingUpdate() && (fStatus == null || fStatus.getSeverity() < IStatus.ERROR);
	}
}
