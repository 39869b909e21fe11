// Stand-in for the host platform's IOperationReport: declared from the calls that the work item service makes.
package com.ibm.team.process.common.advice;

public interface IOperationReport {

	Object getSeverity();

	Object getDescription();

	IReportInfo[] getInfos();
}
