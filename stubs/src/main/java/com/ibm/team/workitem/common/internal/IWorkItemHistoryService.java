// Stand-in for the host platform's IWorkItemHistoryService: the change history of a work item, computed from its stored states.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.internal.rcp.dto.ChangeLogDTO;

public interface IWorkItemHistoryService {

	ChangeLogDTO[] computeHistory(IWorkItemHandle arg0, boolean arg1) throws com.ibm.team.repository.common.TeamRepositoryException;

	ChangeLogDTO[] computePartialHistory(IWorkItemHandle arg0, UUID arg1) throws com.ibm.team.repository.common.TeamRepositoryException;

	boolean isAutoLinkArchivingEnabled() throws com.ibm.team.repository.common.TeamRepositoryException;
}
