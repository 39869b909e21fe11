// Stand-in for the host platform's SimilarityExpression: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.expression;

public abstract class SimilarityExpression {
}
