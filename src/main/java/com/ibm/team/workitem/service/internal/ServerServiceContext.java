/*
 * Server-side ICommonServiceContext that hands service lookups to a ServiceAdapter and runs
 * service calls directly.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.ServiceRunnable;

import org.eclipse.core.runtime.IProgressMonitor;

public class ServerServiceContext implements ICommonServiceContext {

	private ServiceAdapter fServiceAdapter;
	
	public ServerServiceContext(ServiceAdapter serviceAdapter) {
		fServiceAdapter= serviceAdapter;
	}

	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> clazz) {
		// The unchecked cast trusts the adapter to return an instance of clazz.
		return (T) fServiceAdapter.getService(clazz);
	}

	public <T> T callCancelableService(ServiceRunnable<T> runnable, IProgressMonitor monitor) throws TeamRepositoryException {
		// Runs on the calling thread and ignores the monitor, so cancellation is never checked
		// here.
		return runnable.run();
	}
	
}
