// Stand-in for the host platform's IQuery: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query;

public interface IQuery {

	void filter(com.ibm.team.repository.common.query.ast.IPredicate predicate);

	IQuery orderByDsc(com.ibm.team.repository.common.query.ast.ISelectionElement element);

	IQuery orderByAsc(com.ibm.team.repository.common.query.ast.ISelectionElement element);

	void setResultLimit(int limit);

	com.ibm.team.repository.common.query.ast.IStringInputArg newStringArg();

	com.ibm.team.repository.common.query.ast.IDateTimeInputArg newDateTimeArg();

	com.ibm.team.repository.common.query.ast.INumericInputArg newIntegerArg();

	com.ibm.team.repository.common.query.ast.IItemHandleInputArg newItemHandleArg();

	com.ibm.team.repository.common.query.ast.IUUIDInputArg newUUIDArg();

	IQuery distinct();
}
