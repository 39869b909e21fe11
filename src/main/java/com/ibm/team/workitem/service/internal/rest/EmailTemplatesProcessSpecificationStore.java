/*
 * Writes email templates into a project area's process specification as XML elements, staging each
 * template and committing once at the end. The constructor only stores the project area and the
 * two services. Each addEmailTemplates call builds its own ProcessSpecificationStore, so changes
 * staged by one call are never shared with another.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.common.internal.emailtemplates.EmailTemplate;
import com.ibm.team.workitem.common.internal.emailtemplates.EmailTemplateFactory;
import com.ibm.team.workitem.service.internal.template.ProcessSpecificationStore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class EmailTemplatesProcessSpecificationStore {

    private final IProjectArea fProjectArea;
    private final IProcessServerService fProcService;
    private final IContentService fContService;

    public EmailTemplatesProcessSpecificationStore(IProjectArea projectArea, IProcessServerService procService, IContentService contService) throws TeamRepositoryException {
        fProjectArea = projectArea;
        fProcService = procService;
        fContService = contService;
    }

    public void addEmailTemplate(EmailTemplate emailTemplate) throws TeamRepositoryException {
        // Goes through the list path, so even a single template is committed right away.
        addEmailTemplates(Collections.singletonList(emailTemplate));
    }

    public void addEmailTemplates(List<EmailTemplate> emailTemplates) throws TeamRepositoryException {
        // The store targets the email templates configuration id and namespace, and keys its
        // elements by their "id" attribute.
        ProcessSpecificationStore emailTemplatesStore = new ProcessSpecificationStore(fProjectArea, "com.ibm.team.workitem.configuration.emailTemplates", //$NON-NLS-1$
                "http://com.ibm.team.workitem/emailTemplates", "id", fProcService, fContService); //$NON-NLS-1$ //$NON-NLS-2$
        for (EmailTemplate emailTemplate : emailTemplates) {

            XMLMemento elementMemento = EmailTemplateFactory.writeTemplateToNewMemento(emailTemplate);

            String xml = null;
            try {
                xml = elementMemento.asXMLString();
                // Drops everything before the first "<emailTemplate" tag and prefixes a newline
                // and ProcessSpecificationStore.indent(4). If the tag were missing, indexOf would
                // return -1 and substring would throw.
                xml = "\n" + ProcessSpecificationStore.indent(4) + xml.substring(xml.indexOf("<emailTemplate")); //$NON-NLS-1$
            } catch (IOException ex) {
                throw new TeamRepositoryException(ex);
            }
             // Each element is keyed by the template's ID.
             emailTemplatesStore.addSpecificationElement(emailTemplate.getID(), xml);
        }
        // Commits only once, after the loop. An empty list still reaches this commit with nothing
        // staged.
        emailTemplatesStore.commitChanges();
    }

}
