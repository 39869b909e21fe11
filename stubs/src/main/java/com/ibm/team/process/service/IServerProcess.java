// Stand-in for the host platform's IServerProcess: declared from the calls that the work item service makes.
package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.IProcessAttachment;

public interface IServerProcess {

	boolean[] getPermittedActions(String arg0, String[] arg1);

	boolean[] getPermittedActions(IProcessArea arg0, String arg1, String[] arg2);

	IProjectArea getProjectArea();

	IProcessConfigurationData getProjectConfigurationData(String arg0);

	IAdvisorDeclaration[] getAdvisorDeclarations(IProcessArea arg0, String arg1);

	IOperationReport adviseAndExecute(AdvisableOperation arg0) throws com.ibm.team.repository.common.TeamRepositoryException;

	com.ibm.team.process.common.IRole[] getRoles(IProcessArea arg0);

	com.ibm.team.process.common.IRole[] getContributorRoles(IContributorHandle arg0, IProcessArea arg1);

	IContributorHandle[] getContributorsWithRole(IContributorHandle[] arg0, IProcessArea arg1, String[] arg2);

	IOperationReport advise(AdvisableOperation arg0) throws com.ibm.team.repository.common.TeamRepositoryException;

	IProcessAttachment getProcessAttachment(IProjectArea arg0, String arg1);

	IProcessAttachment[] getProcessAttachments(IProjectArea arg0);
}
