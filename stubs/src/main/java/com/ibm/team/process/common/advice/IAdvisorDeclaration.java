// Stand-in for the host platform's IAdvisorDeclaration: declared from the calls that the work item service makes.
package com.ibm.team.process.common.advice;

public interface IAdvisorDeclaration {

	Object getIdentifier();

	/** The advisor's configuration in the process specification. */
	com.ibm.team.process.common.IProcessConfigurationElement getConfigurationElement();
}
