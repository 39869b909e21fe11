// Stand-in for the host platform's EditableExpression: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

public abstract class EditableExpression {
}
