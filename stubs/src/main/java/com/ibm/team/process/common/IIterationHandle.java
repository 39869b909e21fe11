// Stand-in for the host platform's IIterationHandle: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface IIterationHandle extends com.ibm.team.repository.common.IAuditableHandle {


}
