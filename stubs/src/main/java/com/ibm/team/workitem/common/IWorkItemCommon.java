// Stand-in for the host platform's work item component: the work item operations shared by client and server.
package com.ibm.team.workitem.common;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.common.workflow.IWorkflowManager;

public interface IWorkItemCommon {

	IAuditableCommon getAuditableCommon();

	IWorkflowManager getWorkflowManager();

	/** The workflow of the work item's type, or null. */
	IWorkflowInfo findWorkflowInfo(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException;
}
