// Stand-in for the host platform's workflow model: reads the workflow configuration of a project area.
package com.ibm.team.workitem.common.workflow;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IWorkflowManager {

	IStateGroups getStateGroups(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException;
}
