// Stand-in for the host platform's IProcessServerService: declared from the calls that the work item service makes.
package com.ibm.team.process.service;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.ITeamAreaHandle;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProcessServerService<T> {

	IProcessArea findProcessArea(String arg0, String[] arg1);

	void initializeProjectArea(IProjectArea arg0, Object arg1);

	IServerProcess getServerProcess(IProcessArea arg0);

	IOperationReport execute(ProcessRunnable arg0, String arg1);

	com.ibm.team.process.common.IProcessArea[] findProcessAreas(IContributor arg0, IProjectAreaHandle arg1, String[] arg2);

	IDevelopmentLine getDevelopmentLine(ITeamArea arg0);

	com.ibm.team.process.common.IIteration[] getCurrentIterations(IDevelopmentLineHandle arg0);

	IItemsResponse saveProcessItem(IProcessItem arg0) throws com.ibm.team.repository.common.TeamRepositoryException;

	IItemsResponse saveProcessItems(IProcessItem[] arg0) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The URI of the access control service for the project area of that id. */
	String getAccUriForProject(String projectAreaId);

	com.ibm.team.process.common.IProcessDefinition findProcessDefinition(String arg0, Object arg1, String[] arg2);

	void enableTeamAreaReadAccessContext(ITeamAreaHandle arg0, Object arg1);

	void disableTeamAreaReadAccessContext(ITeamAreaHandle arg0, Object arg1);

	/** The URI by which the process area is published. */
	String getURIForProcessArea(com.ibm.team.process.common.IProcessAreaHandle processArea) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The attachment of the container at this path, or null. */
	com.ibm.team.process.common.IProcessAttachment getProcessAttachment(com.ibm.team.process.common.IProcessContainer container, String path) throws com.ibm.team.repository.common.TeamRepositoryException;
}
