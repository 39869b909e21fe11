package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.emailtemplates.EmailTemplate;
import com.ibm.team.workitem.common.internal.emailtemplates.MailMessage;
import com.ibm.team.workitem.common.internal.emailtemplates.Recipient;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateErrorInfo;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateEvaluationResult;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplatePart;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.emailtemplates.HTMLEscapingContext;
import com.ibm.team.workitem.service.internal.emailtemplates.ITemplateEngine;
import com.ibm.team.workitem.service.internal.emailtemplates.TemplateEncodingContextImpl;
import com.ibm.team.workitem.service.internal.emailtemplates.TextEscapingContext;
import com.ibm.team.workitem.service.internal.emailtemplates.WorkItemTemplateEvaluationContext;

import java.io.StringReader;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.CoreException;

/**
 * Shared functionality for computing recipients and rendering notification
 * templates for a work item change.
 */
public abstract class AbstractNotificationCreator {

    /**
     * Property list for fetching a full contributor item; shared by every resolveContributor call.
     */
    private static final String[] CONTRIBUTOR_FULLPROFILE = ItemProfile.createFullProfile(IContributor.ITEM_TYPE).getPropertiesArray();
    /**
     * Details are fetched only with their state extensions, since the mail configuration is read
     * from a large string extension.
     */
    private static final String[] CONTRIBUTOR_DETAILS_FULLPROFILE = new String[] { "com.ibm.team.repository.item.allStateExtensions" }; //$NON-NLS-1$

    
    private final IWorkItemServer fWorkItemServer;
    private final IRepositoryItemService fRepositoryItemService;
    
    protected final IChangeEvent fChangeEvent;
    private IWorkItem fNewWorkItemState;
    private IProcessArea fProcessArea;

    
    /** Common Template Encoding Context */
    private TemplateEncodingContextImpl fTemplateEncodingContext;

    /**
     * Fetches the new work item state, the localization context and the process area at
     * construction, so a repository failure surfaces here as TeamRepositoryException.
     */
    protected AbstractNotificationCreator(
            IChangeEvent changeEvent,
            IWorkItemServer workItemServer,
            IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
        
        fChangeEvent = changeEvent;
        fWorkItemServer = workItemServer;
        fRepositoryItemService = repositoryItemService;
        
        // Must run after the fields above are set, because it reads the change event and both
        // services.
        initCommon();
    }
    
    protected void setNewWorkItemState(IWorkItem newWorkItemState) {
        fNewWorkItemState = newWorkItemState;
    }

    protected void setProcessArea(IProcessArea processArea) {
        fProcessArea = processArea;
    }

    /** 
     * @return The LocalizationContext associated with this creator
     */
    public LocalizationContext getLocalizationContext() {
        return fTemplateEncodingContext.getCurrentLocalizationContext();
    }

    protected IChangeEvent getChangeEvent() {
        return fChangeEvent;
    }    

    protected IWorkItem getNewWorkItemState() {
        return fNewWorkItemState;
    }

    protected IProcessArea getProcessArea() {
        return fProcessArea;
    }

    protected TemplateEncodingContextImpl getTemplateEncodingContext() {
        return fTemplateEncodingContext;
    }

    protected IWorkItemServer getWorkItemServer() {
        return fWorkItemServer;
    }
    
    protected IRepositoryItemService getRepositoryItemService() {
        return fRepositoryItemService;
    }

    /**
     * Order matters: the project area handle comes from the freshly fetched work item and is
     * needed by both the localization context and the process area fetch.
     */
    private void initCommon() throws TeamRepositoryException {
        fNewWorkItemState = (IWorkItem) fRepositoryItemService.fetchState( (IWorkItemHandle) fChangeEvent.getItem(), IWorkItem.FULL_PROFILE.getPropertiesArray());
        // Init template encoding context
        IProjectAreaHandle areaHandle = fNewWorkItemState.getProjectArea();
        LocalizationContext localizationContext = LocalizationContext.createProjectAreaContext(fWorkItemServer.getAuditableCommon(), areaHandle, null);
        // Starts with text escaping; rendering methods switch the escaping on this shared context
        // before each evaluation.
        fTemplateEncodingContext = new TemplateEncodingContextImpl(localizationContext,TextEscapingContext.getInstance());
        fProcessArea = (IProcessArea)fRepositoryItemService.fetchItem(areaHandle, ItemProfile.PROCESS_AREA_DEFAULT.getPropertiesArray());
    }
    
    /**
     * Compute all potential recipients of mail.
     * 
     * @param permissionChecker checker for the recipients' read permissions
     * @param logger the log to report to
     * @return the recipients
     */
    public abstract Set<Recipient> computeRecipients(ItemReadPermissionChecker permissionChecker, Log logger) throws TeamRepositoryException;
    
    protected abstract WorkItemTemplateEvaluationContext getTemplateEvaluationContextForRecipient(final Recipient recipient);

    /**
     * Renders subject and plain body with text escaping, and the HTML body only when the recipient
     * prefers HTML, in which case htmlContent stays null. The shared encoding context is left in
     * whichever escaping was set last, so this is not safe to run concurrently on one instance.
     */
    public MailMessage createNotificationForRecipient(EmailTemplate template, ITemplateEngine templateEngine, Recipient recipient) throws TemplateException {
        // Prepare plain (text) rendering
        TemplateEvaluationResult result = null;
        
        // Create a subject line
        WorkItemTemplateEvaluationContext evaluationContext;
        String subject;
        String plainContent;
        String htmlContent = null;

        // Reset to text escaping here because an earlier HTML rendering on this instance leaves
        // the shared context in HTML mode.
        fTemplateEncodingContext.setEscapingContext(TextEscapingContext.getInstance());
        evaluationContext = getTemplateEvaluationContextForRecipient(recipient);
        
        try {
            // Any exception from the engine is turned into an error result, so the single isError
            // check below covers thrown and reported failures alike.
            result = templateEngine.evaluate(evaluationContext.asMap(), template.getSubjectPart());
        } catch (Exception e) {
            TemplateErrorInfo ex = new TemplateErrorInfo(TemplateErrorInfo.ExceptionType.EXCEPTION);
            String errorInfo = "Template engine threw " + e.getClass().getSimpleName() + (e.getMessage()!=null ? " :" + e.getMessage() : "");
            ex.setInfo(errorInfo);
            result = new TemplateEvaluationResult("",Collections.singletonList(ex));
        }
        
        if(result.isError()) {
            // Aborts the whole message on the first failing part; later parts are not evaluated.
            throw new TemplateException(result, template.getID(), "Work Item " + getNewWorkItemState().getId());
        }
        
        subject = result.getString();
        
        
        
        try {
            result = templateEngine.evaluate(evaluationContext.asMap(), template.getPlainTextBodyPart());
        } catch (Exception e) {
            TemplateErrorInfo ex = new TemplateErrorInfo(TemplateErrorInfo.ExceptionType.EXCEPTION);
            String errorInfo = "Template engine threw " + e.getClass().getSimpleName() + (e.getMessage()!=null ? " :" + e.getMessage() : "");
            ex.setInfo(errorInfo);
            result = new TemplateEvaluationResult("",Collections.singletonList(ex));
        }
        if(result.isError()) {
            throw new TemplateException(result, template.getID(), "Work Item " + getNewWorkItemState().getId());
        }
        plainContent = result.getString();
        
        if(recipient.prefersHtmlFormat()) {
            // Prepare HTML rendering
            fTemplateEncodingContext.setEscapingContext(HTMLEscapingContext.getInstance());
            // The evaluation context is rebuilt after switching to HTML escaping, so the new
            // escaping applies to values it produces.
            evaluationContext = getTemplateEvaluationContextForRecipient(recipient);
            try {
                result = templateEngine.evaluate(evaluationContext.asMap(), template.getHTMLBodyPart());
            } catch (Exception e) {
                TemplateErrorInfo ex = new TemplateErrorInfo(TemplateErrorInfo.ExceptionType.EXCEPTION);
                String errorInfo = "Template engine threw " + e.getClass().getSimpleName() + (e.getMessage()!=null ? " :" + e.getMessage() : "");
                ex.setInfo(errorInfo);
                result = new TemplateEvaluationResult("",Collections.singletonList(ex));
            }
            if(result.isError()) {
                throw new TemplateException(result, template.getID(), "Work Item " + getNewWorkItemState().getId());
            }
            htmlContent = result.getString();
        }
        return new MailMessage(subject, plainContent,htmlContent,recipient);
    }
    
    /**
     * Creates test output for a template.
     * @param template A template (text/html) that is evaluated against the current state of the work item
     * 
     * @param templateEngine The engine against which this template will run
     * @param recipient The recipient for whom this template is supposed to be rendered. Any contributor can be used.
     * @param isHTML whether the output is escaped for HTML instead of plain text
     * @return An evaluation result containing errors or the template output.
     */
    public TemplateEvaluationResult createTestOutput(String template, ITemplateEngine templateEngine, Recipient recipient, boolean isHTML) {
        // Unlike createNotificationForRecipient, errors are returned in the result instead of
        // thrown, so callers can display them.
        TemplateEvaluationResult evaluate;
        
        // Select the escaping for the requested output format
        getTemplateEncodingContext().setEscapingContext(isHTML ? 
                HTMLEscapingContext.getInstance() : 
                TextEscapingContext.getInstance());

        WorkItemTemplateEvaluationContext evaluationContext = getTemplateEvaluationContextForRecipient(recipient);

        try {
            // The raw template string is wrapped as a single part, so it can be subject, plain or
            // HTML text.
            evaluate = templateEngine.evaluate(evaluationContext.asMap(),new TemplatePart(template));
        } catch (Exception e) {
            TemplateErrorInfo ex = new TemplateErrorInfo(TemplateErrorInfo.ExceptionType.EXCEPTION);
            String errorInfo = "Template engine threw " + e.getClass().getSimpleName() + (e.getMessage()!=null ? " :" + e.getMessage() : "");
            ex.setInfo(errorInfo);
            evaluate = new TemplateEvaluationResult("",Collections.singletonList(ex));
        }
        return evaluate;
    }

    /*
     * Return the old state of the work item. Can be null if it's a new work item.
     */
    protected IWorkItem getOldState() throws TeamRepositoryException {
        // Build the old state (it can be null if it's a new work item)
        IAuditableHandle predecessorHandle = fNewWorkItemState.getPredecessorState();
        // An empty id is treated like a missing one, and the predecessor recorded on the new state
        // is kept.
        String stateId = fChangeEvent.getStringExtension("predecessor_state_id"); //$NON-NLS-1$
        if(stateId!=null && stateId.length()>0) {
            // A predecessor state id on the event takes precedence
            try {
                // A malformed id makes UUID.valueOf throw IllegalArgumentException, reported as a
                // repository error instead.
                predecessorHandle = (IAuditableHandle) IWorkItem.ITEM_TYPE.createItemHandle(fNewWorkItemState.getItemId(), UUID.valueOf(stateId));
            } catch(IllegalArgumentException e) {
                throw new TeamRepositoryException(Messages.getServerString("AbstractNotificationCreator.PREDECESSOR_ERROR"), e); //$NON-NLS-1$
            }
        }
        
        IWorkItem oldState = null;
        // No predecessor means a newly created work item, so null is returned and no fetch is
        // made.
        if (predecessorHandle != null) {
            oldState = (IWorkItem) fRepositoryItemService.fetchState(predecessorHandle, ItemProfile.createFullProfile(IWorkItem.ITEM_TYPE).getPropertiesArray());
        }
        return oldState;
    }
    
    
    protected IContributor resolveContributor(IContributorHandle handle) throws TeamRepositoryException {
        return (IContributor) fRepositoryItemService.fetchItem(handle, CONTRIBUTOR_FULLPROFILE);
    }

    /**
     * Should HTML format be used to email the contributor? Allows the contributor to define whether email should be sent in HTML or text format 
     * 
     * @param contributor the contributor to be emailed
     * @return true if HTML format should be used for emails sent to this contributor
     * @throws TeamRepositoryException
     */
    protected boolean useHtmlFormat(IContributor contributor) throws TeamRepositoryException {
        // Reads global/format/htmlMail/value from the contributor's mail configuration; any
        // missing level yields false.
        IMemento formatConfig = getContributorConfiguration(contributor, "format"); //$NON-NLS-1$
        return getBoolean(formatConfig, "htmlMail", false); //$NON-NLS-1$
    }

    /**
     * Return the contributor-specific configuration
     * @param contributor the contributor whose configuration is read
     * @return the IMemento containing the preference item, or null if there is no representation
     * @throws TeamRepositoryException
     */
    protected IMemento getContributorConfiguration(IContributor contributor) throws TeamRepositoryException {
        IContributorDetailsHandle detailsHandle = contributor.getDetails();
        if (detailsHandle != null) {
            // Only one extension is read from details, so the narrow profile keeps the fetch
            // small.
            IContributorDetails details = (IContributorDetails) fRepositoryItemService.fetchItem(detailsHandle, CONTRIBUTOR_DETAILS_FULLPROFILE);
            String configVal = details.getLargeStringExtension("com.ibm.team.workitem.mail.Configuration"); //$NON-NLS-1$
            // A null or empty configuration string yields null, the same as a contributor without
            // details.
            if (configVal != null && configVal.length() > 0) {
                try {
                    return XMLMemento.createReadRoot(new StringReader(configVal));
                } catch (CoreException e) {
                    // Malformed XML fails the caller instead of falling back to defaults.
                    throw new TeamRepositoryException(NLS.bind(Messages.getServerString("AbstractNotificationCreator.ERROR_ON_READING_MAIL_CONFIG_MEMENTO"), contributor.getUserId()), e); //$NON-NLS-1$
                }
            }
        }
        return null;
    }

    /**
     * Return the contributor-specific configuration for the specified item
     * @param contributor the contributor whose configuration is read
     * @param domain the configuration domain below the global configuration
     * @return the IMemento containing the preference item, or null if there is no representation
     * @throws TeamRepositoryException
     */
    protected IMemento getContributorConfiguration(IContributor contributor, String domain) throws TeamRepositoryException {
        IMemento config = getContributorConfiguration(contributor);
        // Null-safe chain: a missing configuration or missing "global" child yields null rather
        // than an exception.
        IMemento globalConfig = (config != null) ? config.getChild("global") : null; //$NON-NLS-1$
        return (globalConfig != null) ? globalConfig.getChild(domain) : null;
    }

    /**
     * Returns defaultValue when the memento, the key child or its "value" attribute is absent.
     */
    protected boolean getBoolean(IMemento memento, String key, boolean defaultValue) {
        if (memento == null) {
            return defaultValue;
        }
        IMemento child = memento.getChild(key);
        if (child == null) {
            return defaultValue;
        }
        Boolean boolVal = child.getBoolean("value"); //$NON-NLS-1$
        return (boolVal != null) ? boolVal.booleanValue() : defaultValue;
    }
    
}
