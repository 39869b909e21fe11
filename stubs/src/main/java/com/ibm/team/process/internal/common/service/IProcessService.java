// Stand-in for the host platform's IProcessService: the process definitions: find, import and save them.
package com.ibm.team.process.internal.common.service;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProcessService {

	IProcessDefinition findProcessDefinition(String processId, String[] properties, IProgressMonitor monitor) throws TeamRepositoryException;

	void deployPredefinedProcessDefinitions(String[] processIds, IProgressMonitor monitor) throws TeamRepositoryException;

	IItemsResponse saveProcessDefinitionImportWithParticipants(IContent archive, String processId, String name, boolean overwrite, String sentinelId) throws TeamRepositoryException;

	IProcessItem saveProcessItem(IProcessItem item) throws TeamRepositoryException;
}
