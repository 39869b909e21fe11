// Stand-in for the host platform's IWorkItemCRUDService: the service that reads work items (by handle, id or text) and attachments for remote callers.
package com.ibm.team.workitem.common.internal.rest;

public interface IWorkItemCRUDService {

	com.ibm.team.workitem.common.model.IAttachment getAttachment(com.ibm.team.repository.common.UUID attachmentItemId) throws com.ibm.team.repository.common.TeamRepositoryException;

	com.ibm.team.workitem.common.model.IWorkItem getWorkItemByHandle(com.ibm.team.workitem.common.model.IWorkItemHandle workItemHandle) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The work item with that id; null where there is none. */
	com.ibm.team.workitem.common.model.IWorkItem getWorkItemById(int id) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The summaries of the work items whose text matches the pattern, a page from the start index. */
	IWorkItemSummaryPage getSummaryPageForTextPattern(int startIndex, int maxNumberOfResults, String pattern) throws com.ibm.team.repository.common.TeamRepositoryException;
}
