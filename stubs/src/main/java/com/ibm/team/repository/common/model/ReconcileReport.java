// Stand-in for the host platform's ReconcileReport: the base, incoming and outgoing states of an item whose save met a newer state.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditable;

public abstract class ReconcileReport implements com.ibm.team.repository.common.IReconcileReport {

	private IAuditable fBase;
	private IAuditable fIncoming;
	private IAuditable fOutgoing;

	public void setBase(IAuditable arg0) {
		fBase = arg0;
	}

	public void setIncoming(IAuditable arg0) {
		fIncoming = arg0;
	}

	public void setOutgoing(IAuditable arg0) {
		fOutgoing = arg0;
	}

	public IAuditable getBase() {
		return fBase;
	}

	public IAuditable getIncoming() {
		return fIncoming;
	}

	public IAuditable getOutgoing() {
		return fOutgoing;
	}

	/**
	 * Ignored in this stub, unlike the platform's report.
	 */
	public void setMergeResult(IAuditable arg0) {
		}

	public void setInternalKind(Object arg0) {
		}
}
