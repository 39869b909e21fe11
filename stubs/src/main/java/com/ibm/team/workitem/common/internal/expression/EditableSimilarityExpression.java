// Stand-in for the host platform's EditableSimilarityExpression: the editable form of a similar-work-items condition.
package com.ibm.team.workitem.common.internal.expression;

public class EditableSimilarityExpression extends EditableExpression {

	private final String fSummary;
	private final String fContent;
	private final com.ibm.team.workitem.common.model.IWorkItemHandle fWorkItem;

	public EditableSimilarityExpression(String summary, String content, com.ibm.team.workitem.common.model.IWorkItemHandle workItem) {
		fSummary = summary;
		fContent = content;
		fWorkItem = workItem;
	}

	/** The similarity expression of the summary, content and work item. */
	@Override
	public com.ibm.team.workitem.common.expression.Expression createExpression() {
		return new com.ibm.team.workitem.common.expression.SimilarityExpression(fSummary, fContent, fWorkItem);
	}
}
