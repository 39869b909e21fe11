// Stand-in for the host platform's AbstractSimilarityExpression: a similar-work-items condition, with the keys of its serialized form.
package com.ibm.team.workitem.common.internal.expression;

public abstract class AbstractSimilarityExpression {

	/** The keys of a similarity expression's parts in its serialized (JSON) form. */
	public enum Identifiers {
		itemId, summary, content
	}
}
