// Stand-in for the host platform's IterationsHelper: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.workitem.common.IAuditableCommon;

public abstract class IterationsHelper {

	public static String createIterationPath(IIterationHandle arg0, IAuditableCommon arg1, Object arg2) throws com.ibm.team.repository.common.TeamRepositoryException {
		return null;
	}

	/** The current iteration of the development line, or null when it has none. */
	public static com.ibm.team.process.common.IIterationHandle findCurrentMilestone(IAuditableCommon auditableCommon, com.ibm.team.process.common.IDevelopmentLine developmentLine, org.eclipse.core.runtime.IProgressMonitor monitor) {
		return developmentLine != null ? developmentLine.getCurrentIteration() : null;
	}

	/** The deliverables of the project area planned for the iteration. */
	public static java.util.List<com.ibm.team.workitem.common.model.IDeliverable> findDeliverablesForIteration(com.ibm.team.process.common.IProjectAreaHandle projectArea, com.ibm.team.repository.common.UUID iterationId, com.ibm.team.workitem.common.IWorkItemCommon workItemCommon, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return new java.util.ArrayList<com.ibm.team.workitem.common.model.IDeliverable>();
	}
}
