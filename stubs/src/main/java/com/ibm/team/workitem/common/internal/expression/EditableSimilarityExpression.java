// Stand-in for the host platform's EditableSimilarityExpression: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

public class EditableSimilarityExpression extends EditableExpression {

	public EditableSimilarityExpression(String summary, String content, com.ibm.team.workitem.common.model.IWorkItemHandle workItem) {
	}
}
