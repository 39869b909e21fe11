// Stand-in for the host platform's IWorkItemHistoryService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

public interface IWorkItemHistoryService {

	Object computeHistory(IWorkItemHandle arg0, boolean arg1);

	Object computePartialHistory(IWorkItemHandle arg0, UUID arg1);
}
