// Stand-in for the host platform's ITransformationContext: what an attribute operation reads and adds while it builds its query predicate.
package com.ibm.team.workitem.common.internal.expression;

public interface ITransformationContext {

	/** The attribute's path ends in a field of the query model. */
	boolean isField();

	/** The query model field of the attribute. */
	com.ibm.team.repository.common.query.ast.IField getField();

	/** The value compared with (identifiers already turned into their strings). */
	Object getValue();

	/** The query the predicate is built for; its input arguments are numbered in order. */
	com.ibm.team.repository.common.query.IQuery getQuery();

	/** Adds the value of the next input argument. */
	void addParameter(Object parameter);

	/** Adds the value of the next input argument as a like pattern around the value. */
	void addLikeParameter(String likePattern, String value);

	com.ibm.team.workitem.common.expression.IQueryableAttribute getAttribute();

	/** The value predicate joined to the key of a state extension attribute: its key/value entry (the key is the attribute's identifier). */
	com.ibm.team.repository.common.query.ast.IPredicate createOldStateExtensionPredicate(com.ibm.team.repository.common.query.ast.IPredicate valuePredicate);

	/** The query model of the state extensions that holds a custom attribute's key/value entry. */
	com.ibm.team.repository.common.query.ast.IDynamicQueryModel getStateExtensionQueryModel();

	/** The input argument of the attribute's key (its identifier, added as the next parameter). */
	com.ibm.team.repository.common.query.ast.IStringInputArg createStateExtensionKey();
}
