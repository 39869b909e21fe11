// Stand-in for the host platform's EditableStatement: the editable form of a query statement, its conditions as a tree of editable terms.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.variables.IEvaluationContext;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class EditableStatement {

	/**
	 * The editable form of the statement's conditions (of the expression itself where it is no statement), rooted in a term;
	 * a condition on a work item attribute holds the context's project area's attribute (as the editor's conditions do),
	 * also where the expression was read back from its stored form.
	 */
	public static EditableStatement createEditableStatement(Expression arg0, IEvaluationContext arg1, IProgressMonitor arg2) throws com.ibm.team.repository.common.TeamRepositoryException {
		Expression conditions = arg0 instanceof com.ibm.team.workitem.common.expression.Statement ? ((com.ibm.team.workitem.common.expression.Statement) arg0).getConditions() : arg0;
		EditableExpression editable = editable(conditions, arg1, arg2);
		final EditableTerm root;
		if (editable instanceof EditableTerm) {
			root = (EditableTerm) editable;
		} else {
			root = new EditableTerm(com.ibm.team.workitem.common.expression.Term.Operator.AND);
			if (editable != null)
				root.add(editable);
		}
		return new EditableStatement() {
			@Override
			public EditableTerm getLogicalRoot() {
				return root;
			}
		};
	}

	/** The editable form of a term or an attribute expression (its values one by one, a null value too, but for a link existence test's); null for other expressions. */
	private static EditableExpression editable(Expression expression, IEvaluationContext context, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		if (expression instanceof com.ibm.team.workitem.common.expression.Term) {
			com.ibm.team.workitem.common.expression.Term term = (com.ibm.team.workitem.common.expression.Term) expression;
			EditableTerm editable = new EditableTerm(term.getOperator());
			for (Expression child : term.getExpressions()) {
				EditableExpression editableChild = editable(child, context, monitor);
				if (editableChild != null)
					editable.add(editableChild);
			}
			return editable;
		}
		if (expression instanceof com.ibm.team.workitem.common.expression.AttributeExpression) {
			com.ibm.team.workitem.common.expression.AttributeExpression attributeExpression = (com.ibm.team.workitem.common.expression.AttributeExpression) expression;
			com.ibm.team.workitem.common.expression.IQueryableAttribute attribute = com.ibm.team.workitem.common.expression.QueryableAttributes.getFactory(com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE)
					.findAttribute(context.getProjectArea(), attributeExpression.getAttributeIdentifier(), context.getAuditableCommon(), monitor);
			EditableAttributeExpression editable = new EditableAttributeExpression(attribute instanceof QueryableWorkItemAttribute ? attribute : attributeExpression.getAttribute(), attributeExpression.getOperation());
			Object value = attributeExpression.getValue();
			if (value instanceof java.util.Collection)
				for (Object each : (java.util.Collection<?>) value)
					editable.addValue(each);
			else if (value != null || !(attributeExpression.getOperation() instanceof com.ibm.team.workitem.common.internal.query.LinkExistsOperation))
				editable.addValue(value);
			return editable;
		}
		return null;
	}

	public EditableTerm getLogicalRoot() {
		return null;
	}
}
