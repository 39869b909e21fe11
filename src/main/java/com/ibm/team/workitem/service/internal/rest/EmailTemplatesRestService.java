/*
 * Serves three REST operations on project-area email templates: reading them as DTOs, storing a
 * posted JSON array of templates, and evaluating one template against a work item as a test. Reads
 * go from the project area to its server process configuration data and then to
 * EmailTemplateFactory, which falls back to default templates when nothing is stored. Writes parse
 * the JSON into EmailTemplate objects and hand them to a store built on one specific project-area
 * state. The test path fills a MailTemplateTestDTO, delegates to IEmailTemplateService and
 * flattens the reported errors into a serialized JSON string. The private getItemHandle turns
 * optional UUID strings into handles for all three paths.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.IEmailTemplateService;
import com.ibm.team.workitem.common.internal.emailtemplates.EmailTemplate;
import com.ibm.team.workitem.common.internal.emailtemplates.EmailTemplateFactory;
import com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateErrorInfoDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateEvaluationResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateTestDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.web.rest.dto.EmailTemplateDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.EmailTemplateEvaluationResultRestDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("restriction")
public class EmailTemplatesRestService extends AbstractService implements IEmailTemplatesRestService {

    @Override
    public EmailTemplateDTO[] getEmailTemplatesForProjectArea(final ParamsGetEmailTemplates params)
            throws TeamRepositoryException {

        // The check runs before any repository access, so a missing id is reported as
        // IllegalArgumentException instead of reaching getItemHandle, which would return a null
        // handle for an empty string.
        if (!RestUtils.isParameterSet(params.projectAreaItemId)) {
            throw new IllegalArgumentException("If loading email templates, must set 'projectAreaItemId'");
        }

        // Load the project area
        final IProjectAreaHandle projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE,
                params.projectAreaItemId);
        // The handle has no state id, so the current state of the project area is fetched in full;
        // it is needed as the process area for getServerProcess.
        final IProcessArea processArea = (IProcessArea) getService(IRepositoryItemService.class).fetchItem
                (projectArea,
                        IRepositoryItemService.COMPLETE);

        // Load the configuration data
        final IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(processArea);
        // Configuration data of the email template configuration point; it is passed to
        // readTemplates together with the localization context below.
        final IProcessConfigurationData data = serverProcess
                .getProjectConfigurationData("com.ibm.team.workitem.configuration.emailTemplates");

        // A project-area localization context with a null third argument, shared by readTemplates
        // and getDefaultTemplates.
        final LocalizationContext localizationContext = LocalizationContext
                .createProjectAreaContext((IAuditableCommon) getService(IAuditableServer.class), projectArea, null);

        // Parse and sort the templates (locale agnostic)
        List<EmailTemplate> templates = EmailTemplateFactory.readTemplates(data, localizationContext);

        // An empty list from readTemplates means nothing is stored, so the response falls back to
        // default templates rather than an empty array.
        if (templates.isEmpty()) {
            //create default templates
            templates = EmailTemplateFactory.getDefaultTemplates(localizationContext);
        }

        // Sorting follows the fallback, so stored and default templates are both returned in the
        // factory's sort order.
        EmailTemplateFactory.sortTemplates(templates);

        // Convert to DTO
        final List<EmailTemplateDTO> result = new ArrayList<EmailTemplateDTO>(templates.size());
        // Each template is copied field by field into a new DTO, and the result keeps the sorted
        // order.
        for (final EmailTemplate t : templates) {
            final EmailTemplateDTO dto = RestFactory.eINSTANCE.createEmailTemplateDTO();
            dto.setId(t.getID());
            dto.setName(t.getName());
            dto.setDescription(t.getfDescription());
            dto.setSubject(t.getSubject());
            dto.setPlainTextBody(t.getPlainTextBody());
            dto.setHtmlBody(t.getHTMLBody());
            result.add(dto);
        }

        return result.toArray(new EmailTemplateDTO[result.size()]);
    }

    /**
     * @throws TeamRepositoryException  If any error occurs, such as stale data.
     */
    @Override
    public void postEmailTemplatesForProjectArea(final ParamsPostEmailTemplates params)
            throws TeamRepositoryException {
        // Every exception in the body is wrapped by the outer catch, including the stale-data
        // TeamRepositoryException thrown below, which becomes the cause of the outer exception.
        try {
            final IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            // The handle carries both item id and state id, so fetchState loads exactly the state
            // the client edited. A failure from UUID.valueOf is wrapped by the outer catch.
            final IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
                    .createItemHandle(UUID.valueOf(params.projectAreaItemId), UUID.valueOf(params.stateId));
            final IProjectArea projectArea = (IProjectArea) repoService.fetchState(projectAreaHandle,
                    IRepositoryItemService.COMPLETE);

            // parse the templates
            final JSONArray templatesArray = JSONArray.parse(new StringReader(params.emailTemplates));
            // Posting an empty array returns before anything is written, so the stored templates
            // stay unchanged.
            if (templatesArray.size() == 0) {
                // if no templates are set, there is no point in writing this to the process data
                return;
            }
            final List<EmailTemplate> templates = new ArrayList<EmailTemplate>(templatesArray.size());
            // Each element is cast to JSONObject and its values to String, so any other element or
            // value type throws ClassCastException, which the outer catch wraps.
            for (final Object element : templatesArray) {
                final JSONObject json = (JSONObject) element;
                final EmailTemplate template = new EmailTemplate((String) json.get("id"));
                template.setName((String) json.get("name"));
                template.setDescription((String) json.get("description"));
                template.setPlainTextBody((String) json.get("plainTextBody"));
                template.setHTMLBody((String) json.get("htmlBody"));
                template.setSubject((String) json.get("subject"));
                templates.add(template);
            }

            // save the templates
            try {
                // The store is built on the fetched project-area state and is given the process
                // and content services it writes through.
                final EmailTemplatesProcessSpecificationStore store = new EmailTemplatesProcessSpecificationStore
                        (projectArea,
                                getService(IProcessServerService.class), getService(IContentService.class));
                store.addEmailTemplates(templates);
            } catch (final StaleDataException e) {
                // A StaleDataException from the store is reported with a localized stale-data
                // message instead of the raw exception.
                throw new TeamRepositoryException(
                        Messages.getClientString("EmailTemplatesRestService.STALE_DATA_MESSAGE")); //$NON-NLS-1$
            }

        } catch (final Exception e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Generates an output for a test instance of an email template, to provide feedback whether or not it can be
     * processed by the engine. Please note that the return value will always be an instance of {@link
     * EmailTemplateEvaluationResultRestDTO}.
     * <p/>
     * On the server side, the errors (only syntacticly) are checked and collected as objects of type {@link
     * MailTemplateErrorInfoDTO}, but for serialisation more easily we store this information in a serialized JSONArray
     * to be parsed on the client side by the client side template.
     */
    @Override
    public EmailTemplateEvaluationResultRestDTO postTestEmailTemplate(
            ParamsTestEmailTemplate params)
            throws TeamRepositoryException {
        final IEmailTemplateService service = (IEmailTemplateService) getService(IEmailTemplateService.class);
        final IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);

        final MailTemplateTestDTO testInstance = RcpFactory.eINSTANCE.createMailTemplateTestDTO();
        testInstance.setTemplateID(params.templateId);
        testInstance.setTemplate(params.template);
        // Recipient and modifier handles are null when their parameters are null or empty, because
        // getItemHandle creates no handle for them.
        testInstance.setRecipient((IContributorHandle)
                getItemHandle(IContributor.ITEM_TYPE, params.recipient));
        testInstance.setRecipientRelation(params.recipientRelation);
        testInstance.setModifier((IContributorHandle)
                getItemHandle(IContributor.ITEM_TYPE, params.modifier));
        testInstance.setChangeEventType(params.changeEventType);
        testInstance.setHTML(params.isHtml);
        // The work item is fetched in its current state with the default profile's properties, so
        // the evaluation sees those attributes.
        final IWorkItem newWorkItemState = (IWorkItem) repoService.fetchItem(getItemHandle(IWorkItem.ITEM_TYPE,
                params.workItem), IWorkItem.DEFAULT_PROFILE
                .getPropertiesArray());

        testInstance.setWorkItem(newWorkItemState);

        // The service evaluates the template and returns the rendered template text and a list of
        // errors.
        final MailTemplateEvaluationResultDTO output = service.generateOutputForTemplate(testInstance);

        EmailTemplateEvaluationResultRestDTO result = RestFactory.eINSTANCE
                .createEmailTemplateEvaluationResultRestDTO();
        result.setTemplate(output.getTemplate());

        // Each error becomes a JSON object with line, column, exceptionType and additionalInfo
        // keys, in the order the service reported them.
        final JSONArray exceptions = new JSONArray();
        for (final Object o : output.getExceptions()) {
            // The cast expects the service's exception list to hold only MailTemplateErrorInfoDTO
            // entries.
            final MailTemplateErrorInfoDTO error = (MailTemplateErrorInfoDTO) o;

            JSONObject jsonError = new JSONObject();
            jsonError.put("line", error.getLine());
            jsonError.put("column", error.getColumn());
            jsonError.put("exceptionType", error.getExceptionType());
            jsonError.put("additionalInfo", error.getAdditionalInfo());

            exceptions.add(jsonError);
        }

        Writer writer = new StringWriter();
        try {
            // The array is serialized into an in-memory writer, and any IOException is wrapped as
            // TeamRepositoryException.
            exceptions.serialize(writer);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }

        // A template without errors yields the serialized text of an empty JSON array.
        result.setExceptions(writer.toString());
        return result;
    }

    /**
     * Returns null for a null or empty string; otherwise it returns a handle with a null state id,
     * which points to the item's current state. Example: "" gives null, so no recipient is set in
     * the test DTO.
     */
    private IItemHandle getItemHandle(IItemType itemType, String uuidValue) {
        IItemHandle handle = null;
        if (uuidValue != null && uuidValue.length() != 0) {
            UUID itemId = UUID.valueOf(uuidValue);
            handle = itemType.createItemHandle(itemId, null);
        }
        return handle;
    }
}
