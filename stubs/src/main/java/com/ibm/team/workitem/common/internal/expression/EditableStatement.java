// Stand-in for the host platform's EditableStatement: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.variables.IEvaluationContext;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class EditableStatement {

	public static EditableStatement createEditableStatement(Expression arg0, IEvaluationContext arg1, IProgressMonitor arg2) {
		return null;
	}

	public EditableTerm getLogicalRoot() {
		return null;
	}
}
