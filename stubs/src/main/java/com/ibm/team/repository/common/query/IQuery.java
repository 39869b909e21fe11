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

	/** The longest time the query may run, in seconds (the stand-in query service does not limit it). */
	default void setMaxQueryTime(int seconds) {
	}

	/** Orders by the value of the state extension entry with that key (the stand-in's queries, AstQuery, record it for the query service). */
	default IQuery orderByAsc(com.ibm.team.repository.common.query.ast.IStateExtensions extensions, String key) {
		return this;
	}

	default IQuery orderByDsc(com.ibm.team.repository.common.query.ast.IStateExtensions extensions, String key) {
		return this;
	}
}
