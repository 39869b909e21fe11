/*
 * Declares the three modelled REST operations on project-area email templates. Each operation
 * takes one IParameterWrapper whose public fields carry its request parameters.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.workitem.common.internal.web.rest.dto.EmailTemplateDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.EmailTemplateEvaluationResultRestDTO;

public interface IEmailTemplatesRestService extends ITeamModelledRestService {
    final class ParamsGetEmailTemplates implements IParameterWrapper {
        public String projectAreaItemId;
    }

    EmailTemplateDTO[] getEmailTemplatesForProjectArea(ParamsGetEmailTemplates params)
            throws TeamRepositoryException;

    final class ParamsPostEmailTemplates implements IParameterWrapper {
        public String projectAreaItemId;
        /**
         * State id of the project area the client edited; it is combined with the item id to fetch
         * that exact state.
         */
        public String stateId;
        /**
         * JSON array text of template objects with id, name, description, subject, plainTextBody
         * and htmlBody keys.
         */
        public String emailTemplates;
    }

    void postEmailTemplatesForProjectArea(ParamsPostEmailTemplates params) throws TeamRepositoryException;

    final class ParamsTestEmailTemplate implements IParameterWrapper {
        /**
         * Recipient and modifier hold contributor UUID strings, and null or empty leaves that
         * handle unset.
         */
        public String recipient;
        public String recipientRelation;
        public String modifier;
        public String workItem;
        public String changeEventType;
        public String template;
        public String templateId;
        public boolean isHtml;
    }

    EmailTemplateEvaluationResultRestDTO postTestEmailTemplate(ParamsTestEmailTemplate params) throws
            TeamRepositoryException;
}
