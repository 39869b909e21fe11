// Stand-in for the host platform's ReconcileReport: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditable;

public abstract class ReconcileReport implements com.ibm.team.repository.common.IReconcileReport {

	public void setBase(IAuditable arg0) {
		}

	public void setIncoming(IAuditable arg0) {
		}

	public void setOutgoing(IAuditable arg0) {
		}

	public void setMergeResult(IAuditable arg0) {
		}

	public void setInternalKind(Object arg0) {
		}
}
