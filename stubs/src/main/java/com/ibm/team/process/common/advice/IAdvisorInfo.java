// Stand-in for the host platform's IAdvisorInfo: a finding of an operation advisor (a problem refuses the operation).
package com.ibm.team.process.common.advice;

public interface IAdvisorInfo extends IReportInfo {

	void setProblemObject(Object problemObject);

	void setData(String data);
}
