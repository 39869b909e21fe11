// Stand-in for the host platform's AbstractSimilarityExpression: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

public abstract class AbstractSimilarityExpression {

	/** The keys of a similarity expression's parts in its serialized (JSON) form. */
	public enum Identifiers {
		itemId, summary, content
	}
}
