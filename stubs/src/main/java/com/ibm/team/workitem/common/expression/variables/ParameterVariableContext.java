// Stand-in for the host platform's ParameterVariableContext: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.expression.variables;

public abstract class ParameterVariableContext {
}
