// Stand-in for the host platform's IWorkItemRepositoryService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.sql.Timestamp;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IWorkItemRepositoryService {

	/** Whether scripts stored as process attachments may run (the setting process.scripts.enabled). */
	boolean allowProcessScripts() throws com.ibm.team.repository.common.TeamRepositoryException;


	StatusResultDTO[] deleteWorkItems(IWorkItemHandle[] workItems) throws TeamRepositoryException;

	void setChangeEventModifiedTime(IChangeEvent changeEvent, Timestamp modifiedTime) throws TeamRepositoryException;

	MultiSaveResultDTO save(MultiSaveParameterDTO multiSaveParameter) throws TeamRepositoryException;

	void deleteAttachments(IAttachmentHandle[] attachments) throws TeamRepositoryException;

	void synchronizeConfiguration(final IProcessAreaHandle processArea) throws TeamRepositoryException;

	ICategoryHandle guessCategory(IProjectAreaHandle projectArea, IWorkItemHandle workItem, String summary, String content) throws TeamRepositoryException;

	/** The tags that the work items of the tags attribute's project area carry in it. */
	String[] fetchAllTags(com.ibm.team.workitem.common.model.IAttribute attribute) throws TeamRepositoryException;

	/** The largest attachment size in bytes, from the repository's configuration. */
	long fetchMaxAttachmentSize() throws TeamRepositoryException;

	/** The next free work item id (each call hands out a new one). */
	int getNextWorkItemId() throws TeamRepositoryException;

	/** The next free attachment id (each call hands out a new one). */
	int getNextAttachmentId() throws TeamRepositoryException;
}
