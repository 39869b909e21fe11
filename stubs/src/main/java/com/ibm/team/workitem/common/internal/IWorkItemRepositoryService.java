// Stand-in for the host platform's IWorkItemRepositoryService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.sql.Timestamp;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;

public interface IWorkItemRepositoryService {

	StatusResultDTO[] deleteWorkItems(IWorkItemHandle[] arg0);

	void setChangeEventModifiedTime(IChangeEvent arg0, Timestamp arg1);

	MultiSaveResultDTO save(MultiSaveParameterDTO arg0);

	void deleteAttachments(IAttachmentHandle[] arg0);

	void synchronizeConfiguration(IProjectAreaHandle arg0);
}
