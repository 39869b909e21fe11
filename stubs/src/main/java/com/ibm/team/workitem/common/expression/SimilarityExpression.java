// Stand-in for the host platform's SimilarityExpression: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.expression;

public abstract class SimilarityExpression {

	public String getSummary() {
		return null;
	}

	public String getContent() {
		return null;
	}

	public com.ibm.team.workitem.common.model.IWorkItemHandle getItemHandle() {
		return null;
	}
}
