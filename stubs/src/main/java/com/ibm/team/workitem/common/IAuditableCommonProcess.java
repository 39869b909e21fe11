// Stand-in for the host platform's IAuditableCommonProcess: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IAuditableCommonProcess {

	IOperationReport adviseAndExecute(AdvisableOperation arg0, Object arg1);

	IProcessConfigurationData findProcessConfiguration(String arg0, IProgressMonitor arg1);
}
