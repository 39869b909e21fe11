// Stand-in for the host platform's work item query model: a value placeholder resolved when the query runs.
package com.ibm.team.workitem.common.expression.variables;

public interface IAttributeVariable<T> {

	default String getId() {
		return null;
	}

	default Object getName() {
		return null;
	}

	default Object getDisplayName() {
		return null;
	}

	default String getArguments() {
		return null;
	}

	/** The keys of a variable's parts in its serialized (JSON) form. */
	enum Identifiers {
		id, name, arguments
	}

	default void setArguments(String arguments) {
	}
}
