// Stand-in for the host platform's IStringInputArg: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query.ast;

public interface IStringInputArg extends IString {
}
