// Stand-in for the host platform's IWorkItemProcessChangeEventService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IWorkItemProcessChangeEventService {

	IChangeEvent save(IChangeEvent workingChangeEvent) throws TeamRepositoryException;
}
