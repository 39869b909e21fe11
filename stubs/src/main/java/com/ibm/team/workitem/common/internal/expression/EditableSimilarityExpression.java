// Stand-in for the host platform's EditableSimilarityExpression: the editable form of a similar-work-items condition.
package com.ibm.team.workitem.common.internal.expression;

public class EditableSimilarityExpression extends EditableExpression {

	public EditableSimilarityExpression(String summary, String content, com.ibm.team.workitem.common.model.IWorkItemHandle workItem) {
	}
}
