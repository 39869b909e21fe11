// Stand-in for the host platform's QueryUtils: static helpers over work item query expressions and the contexts a query reads in.
package com.ibm.team.workitem.common.internal.query.util;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.Expression;

public abstract class QueryUtils {

	public static Expression createProjectAreaExpression(IAuditableCommon arg0, IProjectAreaHandle arg1, Object arg2) {
		return null;
	}

	public static Expression createTypeCategoryExpression(IAuditableCommon arg0, IProjectAreaHandle arg1, String arg2, Object arg3) {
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
}
