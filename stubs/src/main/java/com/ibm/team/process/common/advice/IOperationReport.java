// Stand-in for the host platform's IOperationReport: declared from the calls that the work item service makes.
package com.ibm.team.process.common.advice;

public interface IOperationReport {

	/** An IStatus severity: the highest of its infos and nested reports. */
	int getSeverity();

	String getDescription();

	IReportInfo[] getInfos();

	String getName();

	IProcessReport[] getNestedReports();

	AdvisableOperation getOperation();
}
