// Stand-in for the host platform's WorkItemTypeManager: keeps a project area's work item types and attributes in step with its process configuration.
package com.ibm.team.workitem.common.internal;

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
	 * ("attributeDefinition" beside the work item types) and that the area does not have yet; a
	 * stored custom one takes the name that its definition now gives it, and keeps the rest.
	 */
	public void updateAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
		for (AttributeImpl attribute : fCommon.definedAttributes(projectArea)) {
			com.ibm.team.workitem.common.model.IAttribute stored = fCommon.findAttribute(projectArea, attribute.getIdentifier(), monitor);
			if (stored == null)
				fCommon.saveAttribute(attribute, monitor);
			else if (!stored.isBuiltIn() && !java.util.Objects.equals(stored.getDisplayName(), attribute.getDisplayName())) {
				AttributeImpl renamed = (AttributeImpl) stored.getWorkingCopy();
				renamed.setDisplayName(attribute.getDisplayName());
				fCommon.saveAttribute(renamed, monitor);
			}
		}
	}
}
