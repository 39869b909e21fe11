// Stand-in for the host platform's IAdvisorInfoCollector: collects the findings of the advisors of one operation.
package com.ibm.team.process.common.advice;

public interface IAdvisorInfoCollector {

	/** A new problem (error) finding of the advisor of this type. */
	IAdvisorInfo createProblemInfo(String summary, String description, String type);

	void addInfo(IReportInfo info);
}
