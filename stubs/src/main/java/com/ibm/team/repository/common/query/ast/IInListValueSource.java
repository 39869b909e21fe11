// Stand-in for the host platform's IInListValueSource: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query.ast;

public interface IInListValueSource<T> {
}
