// Stand-in for the host platform's IWorkItemHistoryService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.internal.rcp.dto.ChangeLogDTO;

public interface IWorkItemHistoryService {

	ChangeLogDTO[] computeHistory(IWorkItemHandle arg0, boolean arg1);

	ChangeLogDTO[] computePartialHistory(IWorkItemHandle arg0, UUID arg1);
}
