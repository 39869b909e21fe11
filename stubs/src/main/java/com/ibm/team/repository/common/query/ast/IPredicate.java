// Stand-in for the host platform's IPredicate: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query.ast;

public interface IPredicate {

	IPredicate _and(IPredicate predicate);

	IPredicate _or(IPredicate predicate);

	IPredicate _not();
}
