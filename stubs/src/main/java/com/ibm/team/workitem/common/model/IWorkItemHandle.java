// Stand-in for the host platform's IWorkItemHandle: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public interface IWorkItemHandle extends com.ibm.team.repository.common.IAuditableHandle {

	/** The full state that the handle carries, if any. */
	default Object getFullState() {
		return this instanceof IWorkItem ? this : null;
	}
}
