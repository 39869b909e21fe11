/*
 * Supplies the IInternalWorkItemServer as a WorkItemServer built on a ServerServiceContext around
 * this adapter.
 */
package com.ibm.team.workitem.service.internal;

public class WorkItemServiceAdapter extends ServiceAdapter {

	public WorkItemServiceAdapter() {
		super(IInternalWorkItemServer.class);
	}

	protected Object createImplementation() {
		return new WorkItemServer(new ServerServiceContext(this));
	}

}
