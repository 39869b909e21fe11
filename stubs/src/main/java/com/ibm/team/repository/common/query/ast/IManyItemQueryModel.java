// Stand-in for the host platform's model of a many-valued item reference in a query: predicates over the items it holds.
package com.ibm.team.repository.common.query.ast;

public interface IManyItemQueryModel {

	/** Whether one of the referenced items is the argument's item. */
	IPredicate _contains(IItemHandleInputArg item);
}
