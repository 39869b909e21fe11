// Stand-in for the host platform's IItemHandleInputArg: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query.ast;

public interface IItemHandleInputArg {
}
