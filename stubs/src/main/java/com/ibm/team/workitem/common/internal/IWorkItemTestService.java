// Stand-in for the host platform's IWorkItemTestService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

public interface IWorkItemTestService {

	/** Whether saves index work items for the full-text search. */
	boolean canIndex();
}
