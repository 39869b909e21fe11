/*
 * Makes sure a project area has two duration-typed work item attributes, a minimal and a maximal
 * estimate, labelled with messages localized for that area. updateEnablement builds the
 * localization context once and passes each id and label to ensureAttributeCreated. That method
 * creates an attribute only when findAttribute returns null. Running it again therefore leaves
 * existing attributes, and their labels, unchanged.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import org.eclipse.core.runtime.IProgressMonitor;

public class TempoInitializationHelper {
	
	/**
	 * The public identifiers let other code look up the estimate attributes by the same ids that
	 * are created here.
	 */
	public static final Identifier<IAttribute> ATTRIBUTEID_MINIMAL = Identifier.create(IAttribute.class, "com.ibm.team.apt.estimate.minimal"); //$NON-NLS-1$
	public static final Identifier<IAttribute> ATTRIBUTEID_MAXIMAL = Identifier.create(IAttribute.class, "com.ibm.team.apt.estimate.maximal"); //$NON-NLS-1$

    public static void updateEnablement(IWorkItemServer workItemServer, IAuditableServer auditableServer, IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {

        // The context and both labels are computed even when both attributes already exist and
        // nothing gets created.
        LocalizationContext context = LocalizationContext.createProjectAreaContext(auditableServer, projectArea, monitor);

        // create attributes
        ensureAttributeCreated(ATTRIBUTEID_MINIMAL.getStringIdentifier(), Messages.getString(context, "TempoInitializationHelper.MINIMAL_ESTIMATE"), projectArea, workItemServer, monitor); //$NON-NLS-1$
        ensureAttributeCreated(ATTRIBUTEID_MAXIMAL.getStringIdentifier(), Messages.getString(context, "TempoInitializationHelper.MAXIMAL_ESTIMATE"), projectArea, workItemServer, monitor); //$NON-NLS-1$

    }

    private static void ensureAttributeCreated(String attributeId, String attributeLabel, IProjectAreaHandle projectArea, IWorkItemServer workItemServer, IProgressMonitor monitor) throws TeamRepositoryException {
        if (workItemServer.findAttribute(projectArea, attributeId, monitor) == null) {
            // Unlike the ranking helper, the attribute is created in a single createAttribute call
            // with no separate save step.
            workItemServer.createAttribute(projectArea, attributeId, "duration", attributeLabel, monitor); //$NON-NLS-1$
        }
    }

}
