/*
 * Ensures that each ranking enumeration attribute configured for a project area has a hidden
 * companion attribute that stores the rank. synchronizeRankingAttributes walks the process
 * configuration of the attributes aspect and picks attribute elements whose implementation matches
 * either ranking key. For each one it reads the parameter keyed "attribute" as the enumeration id
 * and hands that id to createRankingSequenceAttribute. If no element declares the built-in ranking
 * id, it also creates the companion for the built-in priority enumeration. Creation happens only
 * when findAttribute returns null, so running the synchronization again adds nothing that already
 * exists.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import org.eclipse.core.runtime.IProgressMonitor;

public class RankingAttributeHelper {

    /**
     * Aspect whose configuration elements are scanned for ranking attribute declarations.
     */
    private static final String ASPECT_ID = "com.ibm.team.apt.configuration.attributes"; //$NON-NLS-1$
    private static final String ATTRIBUTE_ELEMENT_NAME = "attribute"; //$NON-NLS-1$
    private static final String ID_ATTRIBUTE = "id"; //$NON-NLS-1$
    private static final String IMPLEMENTATION_ATTRIBUTE = "implementation"; //$NON-NLS-1$
    private static final String PARAMETERS_ELEMENT_NAME = "parameters"; //$NON-NLS-1$
    private static final String PARAMETER_ELEMENT_NAME = "parameter"; //$NON-NLS-1$
    private static final String PARAMETER_KEY_ATTRIBUTE = "key"; //$NON-NLS-1$
    private static final String PARAMETER_VALUE_ATTRIBUTE = "value"; //$NON-NLS-1$
    private static final String ATTRIBUTE_PARAMETER_NAME = "attribute"; //$NON-NLS-1$
    /**
     * Either this key or IMPLEMENTATION_KEY marks an attribute element as a ranking attribute.
     */
    private static final String IMPLEMENTATION_KEY_V3 = "com.ibm.team.apt.shared.client.RankingAttribute"; //$NON-NLS-1$
    private static final String IMPLEMENTATION_KEY = "com.ibm.team.apt.client.RankingAttribute"; //$NON-NLS-1$
    /**
     * When no attribute element carries this id, the companion attribute is created for
     * BUILTIN_RANKING_ATTRIBUTE_ENUM instead.
     */
    private static final String BUILTIN_RANKING_ATTRIBUTE_ID = "com.ibm.team.apt.attribute.planitem.ranking"; //$NON-NLS-1$
    private static final String BUILTIN_RANKING_ATTRIBUTE_ENUM = "com.ibm.team.apt.attribute.planitem.priority"; //$NON-NLS-1$

    public static void synchronizeRankingAttributes(IWorkItemServer workItemServer, IAuditableServer auditableServer, IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {

        try {
            // The resolved area is discarded; the call only checks that the area exists, and an
            // ItemNotFoundException ends the synchronization without error.
            auditableServer.resolveAuditable(projectArea, ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), monitor);
        } catch (ItemNotFoundException e) {
            return; // nothing further to do
        }

        IAuditableCommonProcess process = auditableServer.getProcess(projectArea, monitor);
        boolean foundBuiltInRankingAttribute = false;
        // When the aspect has no configuration this is null, the scan is skipped, and only the
        // built-in companion is created.
        IProcessConfigurationData processConfiguration = process.findProcessConfiguration(ASPECT_ID, monitor);
        if (processConfiguration != null) {
            for (IProcessConfigurationElement configurationElement : processConfiguration.getElements()) {
                if (ATTRIBUTE_ELEMENT_NAME.equals(configurationElement.getName())) {
                    // The |= keeps the flag true once any element matches, and the check is
                    // independent of whether that element has a ranking implementation.
                    foundBuiltInRankingAttribute |= BUILTIN_RANKING_ATTRIBUTE_ID.equals(configurationElement.getAttribute(ID_ATTRIBUTE));
                    if (IMPLEMENTATION_KEY.equals(configurationElement.getAttribute(IMPLEMENTATION_ATTRIBUTE))
                            || IMPLEMENTATION_KEY_V3.equals(configurationElement.getAttribute(IMPLEMENTATION_ATTRIBUTE))) {
                        // The expected shape is attribute > parameters > parameter with key
                        // "attribute"; every matching parameter triggers its own creation call.
                        for (IProcessConfigurationElement parametersElement : configurationElement.getChildren()) {
                            if (PARAMETERS_ELEMENT_NAME.equals(parametersElement.getName())) {
                                for (IProcessConfigurationElement parameterElement : parametersElement.getChildren()) {
                                    if (PARAMETER_ELEMENT_NAME.equals(parameterElement.getName())
                                            && ATTRIBUTE_PARAMETER_NAME.equals(parameterElement.getAttribute(PARAMETER_KEY_ATTRIBUTE))) {
                                        String enumerationAttributeId = parameterElement.getAttribute(PARAMETER_VALUE_ATTRIBUTE);
                                        createRankingSequenceAttribute(workItemServer, auditableServer, projectArea, enumerationAttributeId, monitor);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: a configuration declaring only a custom ranking attribute with a different id
        // creates that attribute's companion here and then the built-in priority companion as
        // well.
        if (!foundBuiltInRankingAttribute) {
            createRankingSequenceAttribute(workItemServer, auditableServer, projectArea, BUILTIN_RANKING_ATTRIBUTE_ENUM, monitor);
        }
    }

    /**
     * Builds a deterministic companion id from the enumeration id, so each enumeration maps to
     * exactly one rank attribute that later runs can find again.
     */
    protected static void createRankingSequenceAttribute(IWorkItemServer workItemServer, IAuditableServer auditableServer, IProjectAreaHandle projectArea, String enumerationAttributeId, IProgressMonitor monitor) throws TeamRepositoryException {
        String sequenceAttributeId = enumerationAttributeId + '.' + "_pm7NmRYUEd6L1tNIGdz5qQ"; //$NON-NLS-1$

        // store the rank in a hidden attribute with a standardized name:
        // "IEnumerationAttribute.Id" + "." + "_pm7NmRYUEd6L1tNIGdz5qQ"

        if (workItemServer.findAttribute(projectArea, sequenceAttributeId, monitor) == null) {
            // The localization context is built only when an attribute actually has to be created,
            // because it serves just the display name.
            LocalizationContext context = LocalizationContext.createProjectAreaContext(auditableServer, projectArea, monitor);
            // The localized template gets the enumeration id bound as its argument, so each
            // companion's name tells which enumeration it ranks.
            String displayName = NLS.bind(Messages.getString(context, "RankingAttributeHelper.RANK_ATTRIBUTE"), enumerationAttributeId); //$NON-NLS-1$
            IAttribute attribute = workItemServer.createNewAttribute(projectArea, sequenceAttributeId, "smallString", null, monitor); //$NON-NLS-1$
            // The internal flag keeps the rank attribute hidden, since it only stores ordering
            // data.
            attribute.setInternal(true);
            attribute.setDisplayName(displayName);
            // createNewAttribute only builds the attribute; it is persisted here, after the flag
            // and name are set.
            workItemServer.saveAttribute(attribute, monitor);
        }
    }
}
