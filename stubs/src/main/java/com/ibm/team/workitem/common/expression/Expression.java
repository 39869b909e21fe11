// Stand-in for the host platform's work item query model: a node of a query's condition tree.
package com.ibm.team.workitem.common.expression;

public abstract class Expression {
}
