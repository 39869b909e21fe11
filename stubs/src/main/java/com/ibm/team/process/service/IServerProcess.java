// Stand-in for the host platform's IServerProcess: declared from the calls that the work item service makes.
package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.repository.common.IContributorHandle;

public interface IServerProcess {

	Object getPermittedActions(String arg0, String[] arg1);

	Object getPermittedActions(IProcessArea arg0, String arg1, String[] arg2);

	IProjectArea getProjectArea();

	Object getProjectConfigurationData(String arg0);

	Object getAdvisorDeclarations(IProcessArea arg0, String arg1);

	Object adviseAndExecute(AdvisableOperation arg0);

	Object getRoles(IProcessArea arg0);

	Object getContributorRoles(IContributorHandle arg0, IProcessArea arg1);

	Object getContributorsWithRole(IContributorHandle[] arg0, IProcessArea arg1, String[] arg2);

	Object advise(AdvisableOperation arg0);
}
