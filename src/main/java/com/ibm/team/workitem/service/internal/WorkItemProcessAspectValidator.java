/*
 * Rejects a project area or process definition whose work item configuration contains error
 * elements. Both entry points call validate on the new container, which fetches the compiled
 * process XML through the content service and parses it into a specification model. It then scans
 * selected configuration-data sections under each data element for children named error. The
 * messages are gathered in the shared fWarnings list and joined into one
 * ProcessDataValidationException, so concurrent validations on one instance would share that list.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ModelElement;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.service.AbstractProcessDataValidator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Checks the compiled process configuration elements of a project area or
 * process definition.  If any error elements exist, the configuration fails
 * validation with the messages of those elements.
 */
public class WorkItemProcessAspectValidator extends AbstractProcessDataValidator {

    /**
     * Element name that marks a failed check inside a configuration-data section; its message
     * attribute holds the text that gets reported.
     */
    private static final String ERROR = "error"; //$NON-NLS-1$
    private static final String MESSAGE = "message"; //$NON-NLS-1$
    /**
     * Collected during one validation and cleared at the start of each validation, so messages
     * from one validation do not carry over to later validations on the same instance.
     */
    private List<String> fWarnings = new ArrayList<String>();
    
    public WorkItemProcessAspectValidator() {
        super();
    }

    public void validateProcessData(IProjectArea previousArea, IProjectArea newArea, IRole[] roles)
            throws ProcessDataValidationException, TeamRepositoryException {
            // The previous area and the roles are not consulted; only the new area's process data
            // is checked.
            validate(newArea);
    }

    public void validateProcessDefinition(IProcessDefinition previousDefinition,
            IProcessDefinition newDefinition) throws ProcessDataValidationException,
            TeamRepositoryException {
            // Only the new definition is checked; the previous one is ignored.
            validate(newDefinition);
    }

    /**
     * Only the compiled process XML is checked; if the container has no such entry, no elements
     * are read and validation passes.
     */
    private void validate(IProcessContainer process)
            throws ProcessDataValidationException, TeamRepositoryException {
        fWarnings.clear();
        Map<String, IContent> processData = process.getProcessData();
        IContent content = processData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
        if (content != null) {
            String xml = createStringFromContent(content);
            ProcessSpecificationModel model = new ProcessSpecificationModel();
            // initialize reports a parse failure by returning the exception rather than throwing
            // it, so it is wrapped here and a malformed compiled XML fails validation.
            Exception exception = model.initialize(xml);
            if (exception != null) {
                throw new ProcessDataValidationException(exception);
            }
            
            ProjectConfigurationElement pce = model.getProjectConfiguration();
            if (pce != null) {
                
                // Only direct children of the project configuration are scanned, and every child
                // named data is checked, so several data elements are each searched for the
                // sections below.
                Iterator pce_iter = ((ModelElement)pce).getChildElements().iterator();
                
                while (pce_iter.hasNext()) {
                    Object child = pce_iter.next();
                    if (child instanceof ModelElement) {             
                        ModelElement me = (ModelElement)child;
                        String name = me.getName();
                        // Eight configuration-data ids are checked in turn; a section missing from
                        // this data element is skipped, and sections with any other id are never
                        // inspected for error elements.
                        if ("data".equals(name)) { //$NON-NLS-1$
                            
                            ConfigurationDataElement cde = null;
                            
                            cde = getConfigurationDataElement(me, "com.ibm.team.workitem.configuration.enumerations"); //$NON-NLS-1$
                            if (cde != null) {
                                verifyConfigurationElement(cde.getElements());
                            }
                            
                            cde = getConfigurationDataElement(me, "com.ibm.team.workitem.configuration.workItemTypes"); //$NON-NLS-1$
                            if (cde != null) {
                                verifyConfigurationElement(cde.getElements());
                            }
                            cde = getConfigurationDataElement(me, "com.ibm.team.workitem.configuration.workflow"); //$NON-NLS-1$
                            if (cde != null) {
                                verifyConfigurationElement(cde.getElements());
                            }
                            
                            cde = getConfigurationDataElement(me, "com.ibm.team.workitem.editor.configuration.presentations"); //$NON-NLS-1$
                            if (cde != null) {
                                verifyConfigurationElement(cde.getElements());
                            }
                            
                            cde = getConfigurationDataElement(me, "com.ibm.team.workitem.configuration.queries"); //$NON-NLS-1$
                            if (cde != null) {
                                verifyConfigurationElement(cde.getElements());
                            }
                            
                            cde = getConfigurationDataElement(me, "com.ibm.team.workitem.configuration.workflowBinding"); //$NON-NLS-1$
                            if (cde != null) {
                                verifyConfigurationElement(cde.getElements());
                            }

                            cde = getConfigurationDataElement(me, "com.ibm.team.workitem.configuration.approvalTracking"); //$NON-NLS-1$
                            if (cde != null) {
                                verifyConfigurationElement(cde.getElements());
                            }
                            
                            cde = getConfigurationDataElement(me, "com.ibm.team.workitem.editor.configuration.workitemTypeEditorIdBinding"); //$NON-NLS-1$
                            if (cde != null) {
                                verifyConfigurationElement(cde.getElements());
                            }
                        }
                    }
                }
            }
        }
        
        // Messages are folded left to right, so warnings A, B and C give bind(bind(A, B), C). Each
        // pair is joined by whatever the MESSAGE_LINE_BREAK_MESSAGE pattern puts between its two
        // arguments, and a single warning is thrown unchanged.
        int n = fWarnings.size();
        if (n > 0) {
            String msg = fWarnings.get(0);
            if (n > 1) {
                for (int i =1; i < n; i++) {
                    msg = NLS.bind(Messages.getClientString("WorkItemProcessAspectValidator.MESSAGE_LINE_BREAK_MESSAGE"), msg, fWarnings.get(i)); //$NON-NLS-1$
                }
            }
            throw new ProcessDataValidationException(msg);
        }
    }

    private void verifyConfigurationElement(IProcessConfigurationElement[] cde) {
        for (int i = 0; i < cde.length; i++) 
        {
            IProcessConfigurationElement configurationDataElement = cde[i];
            // Only direct children of the section are compared, so error elements nested deeper
            // are not found; a missing message attribute is added as null.
            if (configurationDataElement.getName().equals(ERROR)) 
            {
                postWarning(configurationDataElement.getAttribute(MESSAGE));
            }
        }
    }
    
    private void postWarning(String message) {
        fWarnings.add(message);
    }
    
    /**
     * Returns the first matching child, or null when this data element has no configuration-data
     * child with the given id; later children with the same id are ignored.
     */
    private ConfigurationDataElement getConfigurationDataElement(ModelElement me, String id) {
        Iterator me_iter = me.getChildElements().iterator();
        while (me_iter.hasNext()) {
            Object childElement = me_iter.next();
            if (childElement instanceof ConfigurationDataElement) {
                ConfigurationDataElement cde = (ConfigurationDataElement)childElement;
                if ("configuration-data".equals(cde.getName()) && id.equals(cde.getAttribute("id"))) {    //$NON-NLS-1$//$NON-NLS-2$
                    return cde;
                }
            }
        }
        return null;
    }

    private String createStringFromContent(IContent content) throws TeamRepositoryException {
        // The process data entry is only a content reference, so the bytes are fetched into memory
        // through the content service before decoding.
        IContentService service = getContext().getContentService();                
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        service.retrieveContent(content, stream);
        try {
            // Decoded with the character encoding recorded on the content; an unsupported encoding
            // name is rethrown as TeamRepositoryException.
            return new String(stream.toByteArray(), content.getCharacterEncoding());
        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(e);
        }
    }    

}
