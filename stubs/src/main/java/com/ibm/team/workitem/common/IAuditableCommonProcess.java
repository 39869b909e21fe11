// Stand-in for the host platform's IAuditableCommonProcess: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import java.util.List;

public interface IAuditableCommonProcess {

	IOperationReport adviseAndExecute(AdvisableOperation operation, IProgressMonitor monitor) throws TeamRepositoryException;

	/** The advisors declared for the operation in the process area, of the given advisor id. */
	List<IAdvisorDeclaration> findAdvisorDeclarations(IProcessAreaHandle processArea, String advisableOperationId, String operationAdvisorId, IProgressMonitor monitor) throws TeamRepositoryException;

	/** The process attachment of the project area at this path, or null. */
	com.ibm.team.process.common.IProcessAttachment getProcessAttachment(String attachmentPath, IProgressMonitor monitor) throws TeamRepositoryException;

	IProcessConfigurationData findProcessConfiguration(String configurationDataPoint, IProgressMonitor monitor) throws TeamRepositoryException;
}
