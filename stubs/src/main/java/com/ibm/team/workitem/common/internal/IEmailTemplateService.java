// Stand-in for the host platform's IEmailTemplateService: renders a notification template against a work item for testing it.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateEvaluationResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateTestDTO;

public interface IEmailTemplateService {

	MailTemplateEvaluationResultDTO generateOutputForTemplate(MailTemplateTestDTO dto) throws TeamRepositoryException;
}
