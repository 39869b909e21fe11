// Stand-in for the host platform's WorkItemDataIntegrity: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class WorkItemDataIntegrity {

	public WorkItemDataIntegrity(com.ibm.team.workitem.common.IAuditableCommon auditableCommon) {
	}

	/**
	 * This stub answers OK_STATUS without examining anything, unlike the platform's class, which
	 * checks the work item data before answering.
	 */
	public IStatus verify(IProgressMonitor arg0) throws com.ibm.team.repository.common.TeamRepositoryException {
		return org.eclipse.core.runtime.Status.OK_STATUS;
	}
}
