// Stand-in for the host platform's WorkItemTypeManager: keeps a project area's work item types and attributes in step with its process configuration.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import org.eclipse.core.runtime.IProgressMonitor;

public class WorkItemTypeManager {

	public void updateWorkItemTypes(IProjectAreaHandle projectArea, IProgressMonitor monitor) {
	}

	public void updateAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor) {
	}
}
