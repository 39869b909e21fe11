// Stand-in for the host platform's QueryUtils: static helpers over work item query expressions and the contexts a query reads in.
package com.ibm.team.workitem.common.internal.query.util;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.SortCriteria;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.variables.IEvaluationContext;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.team.workitem.common.internal.expression.EditableTerm;

public abstract class QueryUtils {

	/** The condition: the work item is in the project area. */
	public static Expression createProjectAreaExpression(IAuditableCommon arg0, IProjectAreaHandle arg1, Object arg2) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.workitem.common.expression.IQueryableAttribute attribute = com.ibm.team.workitem.common.expression.QueryableAttributes.getFactory(com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE).findAttribute(arg1, com.ibm.team.workitem.common.model.IWorkItem.PROJECT_AREA_PROPERTY, arg0, null);
		return attribute == null ? null : new com.ibm.team.workitem.common.expression.AttributeExpression(attribute, com.ibm.team.workitem.common.model.AttributeOperation.EQUALS, arg1);
	}

	public static Expression createTypeCategoryExpression(IAuditableCommon arg0, IProjectAreaHandle arg1, String arg2, Object arg3) throws com.ibm.team.repository.common.TeamRepositoryException {
		return null;
	}

	/** The expression ANDed with the given restrictions (those not null). */
	public static Expression addRestrictions(Expression arg0, Expression arg1, Expression arg2) {
		com.ibm.team.workitem.common.expression.Term term = new com.ibm.team.workitem.common.expression.Term(com.ibm.team.workitem.common.expression.Term.Operator.AND);
		for (Expression expression : new Expression[] { arg1, arg2, arg0 })
			if (expression != null)
				term.add(expression);
		return term;
	}

	/** The read contexts of the project area: here the project area's own id; none for no project area. */
	public static com.ibm.team.repository.common.UUID[] getContextIds(IProjectAreaHandle arg0) {
		return arg0 == null ? new com.ibm.team.repository.common.UUID[0] : new com.ibm.team.repository.common.UUID[] { arg0.getItemId() };
	}

	/** A project area that the repository holds, for items saved without one; null when there is none. */
	public static IProjectAreaHandle findSomeProjectArea(IAuditableCommon auditableCommon, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.repository.common.query.IItemQuery query = com.ibm.team.repository.common.query.IItemQuery.FACTORY.newInstance(com.ibm.team.repository.common.query.ast.QueryNode.root(com.ibm.team.repository.common.query.ast.IItemQueryModel.class, "ProjectArea")); //$NON-NLS-1$
		query.setResultLimit(1);
		java.util.List<IProjectAreaHandle> found = auditableCommon.<IProjectAreaHandle> getItemQueryIterator(query, new Object[0], null, null).toList(monitor);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The sort criteria of the statement, those its results are sorted by; none for a plain expression. */
	public static java.util.List<com.ibm.team.workitem.common.expression.SortCriteria> getSortCriteria(Expression expression) {
		if (expression instanceof com.ibm.team.workitem.common.expression.Statement)
			return ((com.ibm.team.workitem.common.expression.Statement) expression).getSortCriteria();
		return new java.util.ArrayList<com.ibm.team.workitem.common.expression.SortCriteria>();
	}

	/** The conditions of a statement; a plain expression is its own conditions. */
	public static Expression getConditions(Expression arg0) {
		if (arg0 instanceof com.ibm.team.workitem.common.expression.Statement)
			return ((com.ibm.team.workitem.common.expression.Statement) arg0).getConditions();
		return arg0;
	}

	public static Expression createSortedStatement(Term arg0, SortCriteria[] arg1) {
		return createSortedStatement((Expression) arg0, arg1);
	}

	/**
	 * A statement over the conditions of the expression, sorted by the criteria in order; a statement
	 * keeps its select clause's item type and columns, a plain expression selects work items.
	 */
	public static Expression createSortedStatement(Expression conditions, SortCriteria[] sortCriteria) {
		return createSortedStatement(conditions, java.util.Arrays.asList(sortCriteria));
	}

	/** As {@link #createSortedStatement(Expression, SortCriteria[])}. */
	public static Expression createSortedStatement(Expression expression, List<SortCriteria> sortCriteria) {
		com.ibm.team.workitem.common.expression.SelectClause select;
		Expression conditions = expression;
		if (expression instanceof com.ibm.team.workitem.common.expression.Statement) {
			com.ibm.team.workitem.common.expression.Statement statement = (com.ibm.team.workitem.common.expression.Statement) expression;
			select = new com.ibm.team.workitem.common.expression.SelectClause(statement.getSelectClause().getItemType());
			select.addColumnIdentifiers(statement.getSelectClause().getColumnIdentifiers());
			conditions = statement.getConditions();
		} else {
			select = new com.ibm.team.workitem.common.expression.SelectClause(com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE);
		}
		select.getSortCriteria().addAll(sortCriteria);
		return new com.ibm.team.workitem.common.expression.Statement(select, conditions, new java.util.ArrayList<SortCriteria>(sortCriteria));
	}

	/** The result columns of a statement's select clause; none for a plain expression. */
	public static List<String> getColumnIdentifiers(Expression arg0) {
		if (arg0 instanceof com.ibm.team.workitem.common.expression.Statement && ((com.ibm.team.workitem.common.expression.Statement) arg0).getSelectClause() != null)
			return new java.util.ArrayList<String>(((com.ibm.team.workitem.common.expression.Statement) arg0).getSelectClause().getColumnIdentifiers());
		return new java.util.ArrayList<String>();
	}

	/** The query in the current form; the stand-in's queries are all stored in it already. */
	public static Expression migrateWorkItemQuery(IEvaluationContext arg0, Expression arg1, IProgressMonitor arg2) {
		return arg1;
	}

	/** Whether query results can be sorted by the attribute. */
	public static boolean isSortable(com.ibm.team.workitem.common.expression.IQueryableAttribute attribute) {
		return attribute != null;
	}

	/** The editable term (AND) of the scope of queries of the type: the work item is in the project area. */
	public static EditableTerm createScopeTerm(IAuditableCommon arg0, IProjectAreaHandle arg1, String arg2, IProgressMonitor arg3) throws com.ibm.team.repository.common.TeamRepositoryException {
		EditableTerm term = new EditableTerm(Term.Operator.AND);
		com.ibm.team.workitem.common.expression.IQueryableAttribute attribute = com.ibm.team.workitem.common.expression.QueryableAttributes.getFactory(com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE).findAttribute(arg1, com.ibm.team.workitem.common.model.IWorkItem.PROJECT_AREA_PROPERTY, arg0, arg3);
		if (attribute != null) {
			com.ibm.team.workitem.common.internal.expression.EditableAttributeExpression expression = new com.ibm.team.workitem.common.internal.expression.EditableAttributeExpression(attribute, com.ibm.team.workitem.common.model.AttributeOperation.EQUALS);
			expression.addValue(arg1);
			term.add(expression);
		}
		return term;
	}

	/** The context ids that any contributor may read: the public context. */
	public static com.ibm.team.repository.common.UUID[] getPublicContextIds() {
		return new com.ibm.team.repository.common.UUID[] { com.ibm.team.repository.common.IContext.PUBLIC };
	}

	/** The sort criteria of the columns, each ascending where its direction is "true" (descending where none is given). */
	public static List<SortCriteria> createSortCriteria(String[] columns, String[] directions) {
		List<SortCriteria> result = new java.util.ArrayList<SortCriteria>();
		for (int i = 0; columns != null && i < columns.length; i++)
			result.add(new SortCriteria(columns[i], directions != null && i < directions.length && Boolean.parseBoolean(directions[i])));
		return result;
	}

	public static boolean containsVariable(Expression expression, String variableId) {
		return false;
	}

	/** The expression without the scope restrictions added when it ran (here kept as saved). */
	public static Expression removeRestrictions(Expression expression) {
		return expression;
	}

	/** The term ANDed with the condition that work items are in the project area. */
	public static Expression scopeToProjectArea(IAuditableCommon auditableCommon, Term term, IProjectAreaHandle projectArea, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return addRestrictions(term, createProjectAreaExpression(auditableCommon, projectArea, monitor), null);
	}
}
