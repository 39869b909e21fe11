// Stand-in for the host platform's WorkItemTypeManager: keeps a project area's work item types and attributes in step with its process configuration.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.impl.AttributeImpl;
import org.eclipse.core.runtime.IProgressMonitor;

public class WorkItemTypeManager {

	private final WorkItemCommon fCommon;

	WorkItemTypeManager(WorkItemCommon common) {
		fCommon = common;
	}

	/** The work item types are read from the configuration each time (WorkItemCommon.findWorkItemTypes): nothing is stored for them. */
	public void updateWorkItemTypes(IProjectAreaHandle projectArea, IProgressMonitor monitor) {
	}

	/**
	 * Creates and stores each custom attribute that the project area's configuration defines
	 * ("attributeDefinition" beside the work item types) and that the area does not have yet; the
	 * stored ones stay as they are.
	 */
	public void updateAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
		for (IProcessConfigurationElement definitions : fCommon.getConfigurationElements(projectArea, "com.ibm.team.workitem.configuration.workItemTypes")) //$NON-NLS-1$
			for (IProcessConfigurationElement element : WorkItemCommon.getChildren(definitions, "attributeDefinition")) //$NON-NLS-1$
				if (fCommon.findAttribute(projectArea, element.getAttribute("id"), monitor) == null) //$NON-NLS-1$
					fCommon.saveAttribute(new AttributeImpl(projectArea, element.getAttribute("id"), element.getAttribute("type"), element.getAttribute("name"), false), monitor); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
