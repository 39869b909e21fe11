// Stand-in for the host platform's IProcessReport: declared from the calls that the work item service makes.
package com.ibm.team.process.common.advice;

public interface IProcessReport {

	int getSeverity();

	IReportInfo[] getInfos();
}
