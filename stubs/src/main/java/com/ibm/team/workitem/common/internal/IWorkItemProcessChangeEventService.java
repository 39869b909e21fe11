// Stand-in for the host platform's IWorkItemProcessChangeEventService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.IChangeEvent;

public interface IWorkItemProcessChangeEventService {

	void save(IChangeEvent arg0);
}
