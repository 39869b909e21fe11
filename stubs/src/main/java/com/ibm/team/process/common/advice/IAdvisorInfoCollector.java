// Stand-in for the host platform's IAdvisorInfoCollector: declared from the calls that the work item service makes.
package com.ibm.team.process.common.advice;

public interface IAdvisorInfoCollector {
}
