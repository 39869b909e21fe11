// Stand-in for the host platform's TeamServiceContext: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.ITransactionRunnable;

public abstract class TeamServiceContext {

	public <T> T runAsAdmin(ITransactionRunnable<T> arg0) {
		return null;
	}

	public TeamServiceContext getCurrent() {
		return null;
	}

	public TeamServiceContext duplicateContextForBackground() {
		return null;
	}

	public void setCurrent(TeamServiceContext arg0) {
		}
}
