// Stand-in for the host platform's SimilarityExpression: a query condition matching the work items similar to a text (summary, content) or to a work item.
package com.ibm.team.workitem.common.expression;

public class SimilarityExpression extends Expression {

	private final String fSummary;
	private final String fContent;
	private final com.ibm.team.workitem.common.model.IWorkItemHandle fItemHandle;

	public SimilarityExpression(String summary, String content, com.ibm.team.workitem.common.model.IWorkItemHandle itemHandle) {
		fSummary = summary;
		fContent = content;
		fItemHandle = itemHandle;
	}

	public String getSummary() {
		return fSummary;
	}

	public String getContent() {
		return fContent;
	}

	/** The work item whose similar ones are asked for, or null. */
	public com.ibm.team.workitem.common.model.IWorkItemHandle getItemHandle() {
		return fItemHandle;
	}

	@Override
	public void accept(ProgressExpressionVisitor visitor, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		visitor.visit(this, monitor);
	}
}
