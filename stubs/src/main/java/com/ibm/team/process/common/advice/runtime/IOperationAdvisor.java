// Stand-in for the host platform's IOperationAdvisor: a check that the process runs before an operation of the id it is declared for.
package com.ibm.team.process.common.advice.runtime;

public interface IOperationAdvisor {

	/** Checks the operation before it runs; problems added to the collector refuse it. */
	void run(com.ibm.team.process.common.advice.AdvisableOperation operation, com.ibm.team.process.common.IProcessConfigurationElement advisorConfiguration,
			com.ibm.team.process.common.advice.IAdvisorInfoCollector collector, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;
}
