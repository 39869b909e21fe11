// Stand-in for the host platform's IOperationAdvisor: declared from the calls that the work item service makes.
package com.ibm.team.process.common.advice.runtime;

public interface IOperationAdvisor {
}
