// Stand-in for the host platform's IWorkItemValidationRestService: the REST interface that checks whether work item texts fit their storage.
package com.ibm.team.workitem.common.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.workitem.common.internal.validation.dto.ValidationResultDTO;

public interface IWorkItemValidationRestService extends ITeamRestService {

	public static class ParmsPostIsWorkItemPropertyValid {
		public String value;
	}

	ValidationResultDTO postIsDescriptionValid(ParmsPostIsWorkItemPropertyValid parms) throws TeamRepositoryException;

	ValidationResultDTO postIsSummaryValid(ParmsPostIsWorkItemPropertyValid parms) throws TeamRepositoryException;

	ValidationResultDTO postIsCommentValid(ParmsPostIsWorkItemPropertyValid parms) throws TeamRepositoryException;
}
