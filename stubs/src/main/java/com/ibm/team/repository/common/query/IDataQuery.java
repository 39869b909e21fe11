// Stand-in for the host platform's IDataQuery: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.query.ast.IPredicate;

public interface IDataQuery {

	Object FACTORY = null;

	Object newItemHandleArg();

	Object newStringArg();

	void filter(IPredicate arg0);
}
